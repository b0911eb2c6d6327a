package us.zoom.proguard

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Delivers each posted event to every subscriber, on the posting thread.
 */
class ZmEventDispatcher private constructor() {

    private val subscribers = CopyOnWriteArrayList<(Any) -> Unit>()

    fun subscribe(subscriber: (Any) -> Unit) {
        subscribers.addIfAbsent(subscriber)
    }

    fun post(event: Any) {
        subscribers.forEach { it(event) }
    }

    companion object {
        private val instance = ZmEventDispatcher()

        @JvmStatic
        fun getInstance(): ZmEventDispatcher = instance
    }
}
