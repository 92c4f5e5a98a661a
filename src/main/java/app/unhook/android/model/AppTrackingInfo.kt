/*
 * Holds one tracked package's usage: a start time on the elapsedRealtime clock and a duration in
 * milliseconds. Both are set to now and zero on creation and again by reset, and equality compares
 * only packageName.
 */
package app.unhook.android.model

import android.os.SystemClock
import java.util.concurrent.TimeUnit.MILLISECONDS

data class AppTrackingInfo constructor(val packageName: CharSequence) {
    @Volatile
    var usageStartTime: Long = SystemClock.elapsedRealtime()
    @Volatile
    var usageDuration: Long = 0L

    fun reset() {
        usageStartTime = SystemClock.elapsedRealtime()
        usageDuration = 0L
    }

    override fun toString(): String =
            "${this::class.java.simpleName}(packageName=$packageName, " +
                    "usageStartTime=$usageStartTime, usageDuration=${formatDuration(usageDuration)} secs"

}

private fun formatDuration(durationMillis: Long): Long = MILLISECONDS.toSeconds(durationMillis)
