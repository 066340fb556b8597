package lib

/** A volume step up or down that a bus command asks for, run on the volume's handler. */
class AdjustVolumeTask(@JvmField val volume: MasterVolume, @JvmField val up: Boolean, @JvmField val flags: Int) : Runnable {
    override fun run() {
        volume.adjust(up, flags)
    }
}
