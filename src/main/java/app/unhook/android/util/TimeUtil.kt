@file:JvmName("TimeUtil")
@file:JvmMultifileClass

package app.unhook.android.util

import java.time.LocalDate
import java.util.TimeZone

/**
 * Midnight of the current date in the device's default time zone, in epoch milliseconds.
 */
fun startOfDayMillis(): Long {
    return LocalDate.now().atStartOfDay(TimeZone.getDefault().toZoneId()).toInstant().toEpochMilli()
}
