package lib

/** A track's extra values by name, as the API and tag edits give them. */
class ExtrasMap(capacity: Int, @JvmField val flags: Int) : HashMap<String, Any?>(capacity)
