/*
 * Gives the epoch milliseconds of local midnight today, used as the start of day-long usage
 * windows.
 */
@file:JvmName("TimeUtil")
@file:JvmMultifileClass

package app.unhook.android.util

import java.util.Calendar

fun startOfDayMillis(): Long {
    return Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}
