@file:JvmName("IterableUtil")
@file:JvmMultifileClass

package app.unhook.android.util

/**
 * Sums selector results as Long; an empty iterable gives 0.
 */
inline fun <T> Iterable<T>.sumByLong(selector: (T) -> Long): Long {
    var sum = 0L
    for (element in this) sum += selector(element)
    return sum
}
