package app.unhook.android.model

import java.text.DateFormat
import java.util.Date
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.MINUTES

private const val STEPS_TO_UNLOCK = 50

internal val INITIAL_TIME_LIMIT = MINUTES.toMillis(30)
internal val FOLLOW_UP_TIME_LIMIT = MINUTES.toMillis(10)

val categories: List<CategoryTracking> = listOf(SocialTracking, VideoTracking, GamesTracking)

/**
 * Checks the list order social, video, then games, so a package listed twice resolves to the
 * earlier category. A null or unknown name gives null.
 */
fun getCategory(packageName: CharSequence?): CategoryTracking? =
        categories.firstOrNull { it.contains(packageName) }

sealed class CategoryTracking constructor(val apps: ArrayList<AppTrackingInfo>,
                                          private var timeLimitMillis: Long = INITIAL_TIME_LIMIT) {
    @Volatile
    var stepCount: Int = 0
    /**
     * Goes below zero once stepCount passes 50. Nothing here clamps it.
     */
    val remainingSteps: Int get() = STEPS_TO_UNLOCK - stepCount

    /**
     * Clamped at zero and truncated to whole seconds. With a 10-minute limit (600000 ms) and 12
     * minutes used, the raw value is -120 s, so the result is 0.
     */
    val usageTimeLeftSecs: Long
        get() = Math.max(MILLISECONDS.toSeconds(timeLimitMillis - getUsageDuration()), 0L)

    /**
     * Long.MAX_VALUE means "not started", which is what hasOverlayStarted tests and what reset
     * restores.
     */
    @Volatile
    var overlayStartTime: Long = Long.MAX_VALUE

    @Volatile
    var showWalkButton: Boolean = true

    fun resetTimeLimit() {
        timeLimitMillis = INITIAL_TIME_LIMIT
    }

    fun reset() {
        // Sets the 10-minute follow-up limit rather than the 30-minute initial one. Only
        // resetTimeLimit restores 30 minutes.
        timeLimitMillis = FOLLOW_UP_TIME_LIMIT
        overlayStartTime = Long.MAX_VALUE
        stepCount = 0
        showWalkButton = true
        for (appTrackingInfo in apps) appTrackingInfo.reset()
    }

    fun startOverlayTracking() {
        // Wall-clock time, unlike the elapsedRealtime values in each app, so the two must not be
        // subtracted from each other.
        overlayStartTime = System.currentTimeMillis()
    }

    val hasOverlayStarted: Boolean
        get() = overlayStartTime != Long.MAX_VALUE

    /**
     * CharSequence == uses equals, so a String entry never matches a non-String CharSequence with
     * the same characters.
     */
    fun contains(packageName: CharSequence?): Boolean =
            apps.any { it.packageName == packageName }

    operator fun get(packageName: CharSequence): AppTrackingInfo? =
            apps.firstOrNull { it.packageName == packageName }

    /**
     * Sums only the recorded durations. Time since each usageStartTime is not included.
     */
    fun getUsageDuration(): Long =
            apps.fold(0L, { acc, next -> acc + next.usageDuration })

    override fun toString(): String =
            "usageDuration=${formatDuration(getUsageDuration())} secs,  overlayStartTime=${formatTimestamp(overlayStartTime)}, stepCount=$stepCount)"
}

private fun formatDuration(timestamp: Long): Long = MILLISECONDS.toSeconds(timestamp)

private fun formatTimestamp(timestamp: Long): String =
        DateFormat.getTimeInstance().format(Date(timestamp))
