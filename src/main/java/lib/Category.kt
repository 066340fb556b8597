package lib

/** A category of the library that the queue may have loaded, posted with msg_app_data_changed. */
open class Category(@JvmField val id: Int)
