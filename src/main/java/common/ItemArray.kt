package common

/** A growable array of items of one class; [ordered] keeps the order on removal. */
class ItemArray(@JvmField val ordered: Boolean, capacity: Int, type: Class<*>) {
	@JvmField var size = 0
	@Suppress("UNCHECKED_CAST")
	@JvmField var items: Array<Any?> = java.lang.reflect.Array.newInstance(type, capacity) as Array<Any?>

	fun add(value: Any?) {
		if (size == items.size) items = java.util.Arrays.copyOf(items, Math.max(8, size * 7 / 4))
		items[size++] = value
	}

	/** With [identity], values are compared with ===, else with equals(). */
	fun contains(value: Any?, identity: Boolean): Boolean = indexOf(value, identity) >= 0

	fun indexOf(value: Any?, identity: Boolean): Int {
		for (i in 0 until size) {
			val item = items[i]
			if (if (identity) item === value else item == value) return i
		}
		return -1
	}

	fun removeValue(value: Any?, identity: Boolean): Boolean {
		val i = indexOf(value, identity)
		if (i < 0) return false
		removeRange(i, i)
		return true
	}

	/** Removes the items from [start] to [end], both included. */
	fun removeRange(start: Int, end: Int) {
		if (end >= size || start > end) throw IndexOutOfBoundsException("start=$start end=$end size=$size")
		val count = end - start + 1
		if (ordered) System.arraycopy(items, end + 1, items, start, size - end - 1)
		else Math.max(size - count, end + 1).let { System.arraycopy(items, it, items, start, size - it) }
		for (i in size - count until size) items[i] = null
		size -= count
	}
}
