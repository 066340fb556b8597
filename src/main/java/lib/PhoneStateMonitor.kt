package lib

/** The core's scratch cache of values keyed by name, made on first use and closed with the core. */
class PhoneStateMonitor {
    private val values = HashMap<String, Any?>()

    @Synchronized
    fun get(key: String): Any? = values[key]

    @Synchronized
    fun put(key: String, value: Any?) {
        values[key] = value
    }

    @Synchronized
    fun close() {
        values.clear()
    }
}
