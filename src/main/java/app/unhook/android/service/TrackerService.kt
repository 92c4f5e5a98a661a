package app.unhook.android.service

import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat

import java.util.concurrent.TimeUnit

/**
 * Distinct ids keep these notifications from replacing one another.
 */
private const val FOREGROUND_APP_NOTIFICATION_ID = 2349

private const val OVERLAY_PERMISSION_NOTIFICATION_ID = 2350

private const val GOOGLE_INTEGRATION_NOTIFICATION_ID = 2351

private const val USAGE_STATS_INTERVAL_MILLIS = 250L

private var running = false

internal val STEP_COUNT_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(30)

fun startTrackerService(context: Context) {
	// No start is requested while running is set.
	if (!running) {
		ContextCompat.startForegroundService(context, Intent(context, TrackerService::class.java))
	}
}
