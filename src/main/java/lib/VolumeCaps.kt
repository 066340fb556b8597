package lib

/** Whether the master volume can follow the system volume on this device. */
object VolumeCaps {
    @JvmField
    var isAvailable = true
}
