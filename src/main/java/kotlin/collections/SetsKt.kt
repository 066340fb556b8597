/*
 * Builds sets from vararg elements and checks window size/step and range-end arguments, throwing
 * on invalid values; the functions share no state.
 */
@file:JvmMultifileClass
@file:JvmName("SetsKt")

package kotlin.collections

import shared.MessageFormatter

import java.util.Collections
import java.util.TreeSet

/**
 * The comparator decides order and duplicates: when it ranks two elements equal, the set keeps the
 * first one added.
 */
public fun B(comparator: Comparator<Any?>, vararg elements: Any?): TreeSet<Any?> = elements.toCollection(TreeSet<Any?>(comparator))

public fun checkWindowSizeStep(size: Int, step: Int) {
    if (size <= 0 || step <= 0) {
        // Size 0 with step 0 takes the single-value branch through MessageFormatter; size -1 with
        // step 2 reports both values.
        val message = if (size != step) {
            "Both size $size and step $step must be greater than zero."
        } else {
            MessageFormatter.format(size, "size ", " must be greater than zero.")
        }
        throw IllegalArgumentException(message.toString())
    }
}

public fun copyOfRangeToIndexCheck(toIndex: Int, size: Int) {
    if (toIndex > size) {
        throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
    }
}

@Suppress("UNCHECKED_CAST")
public fun <T> В(vararg elements: T): Set<T> =
    when (elements.size) {
        0 -> EmptySet
        1 -> Collections.singleton(elements[0])
        else -> (elements as Array<T>).toCollection(LinkedHashSet(mapCapacity(elements.size)))
    }
