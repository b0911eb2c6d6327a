/*
 * Holders for device, process and memory statistics, each turned into JSON by reflection through
 * StatsInfo.toJson. The keys are the Kotlin property names, because each backing field carries its
 * property's name. Renaming a property therefore renames its JSON key.
 */
package us.zoom.proguard

import org.json.JSONObject

/**
 * Base of the statistics holders: toJson puts every field under its own name.
 */
abstract class StatsInfo {

    fun toJson(): JSONObject {
        val json = JSONObject()
        // declaredFields lists only the runtime class's own fields, not StatsInfo's or those of
        // any superclass. The JVM does not guarantee their order, so key order in the output may
        // vary.
        javaClass.declaredFields.forEach { field ->
            field.isAccessible = true
            // JSONObject.put with a null value removes the key, so string fields left null are
            // missing from the output rather than written as null.
            json.put(field.name, field.get(this))
        }
        return json
    }
}

/**
 * level starts at -1, while every other number starts at 0.
 */
data class DeviceStatsInfo(
    var brand: String? = null,
    var board: String? = null,
    var manufacturer: String? = null,
    var sdkInt: Int = 0,
    var supportedAbis: String? = null,
    var cpuCores: Int = 0,
    var romTotalSize: Long = 0,
    var romAvailableSize: Long = 0,
    var sdCardTotalSize: Long = 0,
    var sdCardAvailableSize: Long = 0,
    var javaMaxMemory: Long = 0,
    var totalMem: Long = 0,
    var lowMemoryThreshold: Long = 0,
    var level: Int = -1
) : StatsInfo()

data class ProcStatsInfo(
    var state: String? = null,
    var minorFaults: Long = 0,
    var majorFaults: Long = 0,
    var priority: Int = 0,
    var threadCount: Int = 0,
    var iowaitSum: Float = 0f,
    var iowaitCount: Int = 0,
    var voluntarySwitches: Int = 0,
    var involuntarySwitches: Int = 0,
    var cpuFreqUsage: Int = 0,
    var onlineCpuFreqUsage: Int = 0,
    var fdCount: Int = 0
) : StatsInfo()

/**
 * Sizes in megabytes, GC times in milliseconds.
 */
data class MemStatsInfo(
    var totalPss: Long = 0,
    var javaHeap: Long = 0,
    var nativeHeap: Long = 0,
    var graphics: Long = 0,
    var totalSharedDirty: Long = 0,
    var totalPrivateDirty: Long = 0,
    var dalvikPss: Long = 0,
    var dalvikSharedDirty: Long = 0,
    var dalvikPrivateDirty: Long = 0,
    var nativePss: Long = 0,
    var nativeSharedDirty: Long = 0,
    var nativePrivateDirty: Long = 0,
    var otherPss: Long = 0,
    var otherSharedDirty: Long = 0,
    var otherPrivateDirty: Long = 0,
    var nativeHeapFree: Long = 0,
    var nativeHeapSize: Long = 0,
    var nativeHeapAllocated: Long = 0,
    var javaMaxMemory: Long = 0,
    var javaFreeMemory: Long = 0,
    var javaTotalMemory: Long = 0,
    var javaUsedMemory: Long = 0,
    var gcCount: Int = 0,
    var gcTime: Long = 0,
    var blockingGcCount: Int = 0,
    var blockingGcTime: Long = 0,
    var systemTotalMem: Long = 0,
    var systemAvailMem: Long = 0,
    var lowMemory: Boolean = false
) : StatsInfo() {

    // Prints like "mem stats: {"totalPss":120,...}", with keys in reflection order.
    fun toLogString(): String = "mem stats: ${toJson()}"
}
