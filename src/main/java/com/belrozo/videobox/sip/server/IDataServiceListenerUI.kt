/*
 * Any thread may call the two result methods. Each call posts one task to the main looper, and
 * that task walks the listener list when it runs. A listener removed before the task runs is
 * therefore not called, and one added before it runs is.
 */
package com.belrozo.videobox.sip.server

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands the phone-system back end's answers to every registered listener, on the main thread.
 */
class IDataServiceListenerUI private constructor() {

    /**
     * Copy-on-write, so listeners may add or remove themselves during delivery. addIfAbsent
     * ignores a listener that is already registered.
     */
    private val listeners = CopyOnWriteArrayList<DataServiceListenerAdapter>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun addListener(listener: DataServiceListenerAdapter) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: DataServiceListenerAdapter) {
        listeners.remove(listener)
    }

    fun onRequestVerificationInfoResult(errorCode: Int, verificationInfo: String?) {
        mainHandler.post { listeners.forEach { it.onRequestVerificationInfoResult(errorCode, verificationInfo) } }
    }

    fun onSubmitVerifyCodeResult(errorCode: Int, errorMsg: String?, configID: String?) {
        mainHandler.post { listeners.forEach { it.onSubmitVerifyCodeResult(errorCode, errorMsg, configID) } }
    }

    /**
     * The defaults do nothing, so a subclass overrides only the callbacks it handles.
     */
    open class DataServiceListenerAdapter {
        open fun onRequestVerificationInfoResult(errorCode: Int, verificationInfo: String?) {}

        open fun onSubmitVerifyCodeResult(errorCode: Int, errorMsg: String?, configID: String?) {}
    }

    companion object {
        private val instance = IDataServiceListenerUI()

        @JvmStatic
        fun getInstance(): IDataServiceListenerUI = instance
    }
}
