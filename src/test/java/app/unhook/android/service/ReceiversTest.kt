/*
 * Checks the two broadcast receivers: the daily alarm that BaseApp schedules when the app starts
 * and its effect through AlarmReceiver, and BootReceiver, which starts TrackerService only for a
 * boot broadcast.
 */
package app.unhook.android.service

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper

import app.unhook.android.app
import app.unhook.android.model.SocialTracking
import app.unhook.android.util.startOfDayMillis

import java.util.concurrent.TimeUnit.MINUTES

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    @Test
    fun theDailyAlarmSetAtStartRestoresEveryTimeLimit() {
        // single() fails unless the app's start scheduled exactly one alarm.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(startOfDayMillis() + AlarmManager.INTERVAL_DAY, alarm.triggerAtMs)
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.intervalMs)
        assertEquals(AlarmReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        // Brings the limit down to the ten-minute allowance, so the alarm's restore to 30 minutes
        // can be seen.
        SocialTracking.reset()
        assertEquals(MINUTES.toSeconds(10), SocialTracking.usageTimeLeftSecs)

        // Firing the PendingIntent broadcasts to AlarmReceiver; the broadcast is delivered only
        // once the main looper idles.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(MINUTES.toSeconds(30), SocialTracking.usageTimeLeftSecs)
    }

    @Test
    fun bootStartsTheTrackerAndOtherBroadcastsDoNothing() {
        // A direct call with a screen-on intent must start nothing.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(shadowOf(app).nextStartedService)

        // This time the broadcast goes through the app's registered receivers rather than a direct
        // call.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(TrackerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
