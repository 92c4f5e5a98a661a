/*
 * Drives TrackerService against Robolectric shadows of usage stats, the clock, power, keyguard,
 * the window manager and notifications, and waits on what the service posts. Foreground apps are
 * fed in as usage events, and ShadowSystemClock.advanceBy stands in for time passing. The service
 * runs its work in real time beside the test, so every check waits with waitUntil or letTicksPass
 * rather than asserting at once. setUp brings every category back to a full 30-minute limit with
 * no sign-in and no recorded steps, and stop destroys the service so that it does not run on into
 * the next test.
 */
package app.unhook.android.service

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.os.PowerManager
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import app.unhook.android.R
import app.unhook.android.addStepDetector
import app.unhook.android.app
import app.unhook.android.install
import app.unhook.android.letTicksPass
import app.unhook.android.model.VideoTracking
import app.unhook.android.model.categories
import app.unhook.android.setUsageAccess
import app.unhook.android.signIn
import app.unhook.android.signOut
import app.unhook.android.ui.MainActivity
import app.unhook.android.util.STEP_COUNT_PERMISSION_REQUIRED
import app.unhook.android.util.getStepCountSince
import app.unhook.android.util.windowManager
import app.unhook.android.waitUntil
import app.unhook.android.walk

import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.StepRecording
import com.google.android.gms.fitness.data.DataType

import java.time.Duration
import java.util.concurrent.TimeUnit.MINUTES

import kotlin.concurrent.thread

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWindowManagerImpl

private const val YOUTUBE = "com.google.android.youtube"

@RunWith(RobolectricTestRunner::class)
class TrackerServiceTest {
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Null until start() runs, so stop destroys only a service that was started.
     */
    private var service: ServiceController<TrackerService>? = null
    /**
     * The first event lies one minute in the past; eventTime++ gives each event a later timestamp
     * than the one before, so the latest inFront call is the newest event.
     */
    private var eventTime = System.currentTimeMillis() - 60_000

    @Before
    fun setUp() {
        categories.forEach { it.reset(); it.resetTimeLimit() }
        setUsageAccess(true)
        signOut()
        StepRecording.stepTimes.clear()
        // Installed with a label, so the notification can say "Using YouTube".
        install(YOUTUBE, "YouTube")
    }

    @After
    fun stop() {
        service?.destroy()
    }

    private fun start() {
        service = Robolectric.buildService(TrackerService::class.java).create().startCommand(0, 1)
    }

    private fun inFront(packageName: String) = shadowOf(app.getSystemService(UsageStatsManager::class.java))
            .addEvent(packageName, eventTime++, UsageEvents.Event.MOVE_TO_FOREGROUND)

    /**
     * Gives null when the notification or the key is absent, which lets waitUntil poll before
     * anything is posted.
     */
    private fun extra(id: Int, key: String) = notifications.getNotification(id)?.extras?.getCharSequence(key)?.toString()

    private fun title() = extra(2349, Notification.EXTRA_TITLE)

    private fun overlays(): List<View> =
            Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    /** Reads the step count off the main thread, which the read blocks. */
    private fun stepsSince(time: Long): Int {
        var steps = 0
        // join waits for the worker thread, so steps holds its result on return.
        thread { steps = getStepCountSince(app, time) }.join()
        return steps
    }

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun addsTimeOnlyWhileTheSameAppStaysInFrontOfAnOnScreen() {
        inFront(YOUTUBE)
        start()
        // Time left starts at the full 30:00 limit.
        waitUntil { title() == "Using YouTube, 30:00 left" }
        // One advance of the shadow clock counts as a whole minute of YouTube use: 30:00 becomes
        // 29:00.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        waitUntil { title() == "Using YouTube, 29:00 left" }
        assertEquals("Social: 30:00, Video: 29:00, Games: 30:00", extra(2349, Notification.EXTRA_TEXT))

        // Settings belongs to no category, so the title drops the app name, and the minute that
        // passes meanwhile is not counted.
        inFront("com.android.settings")
        waitUntil { title() == "Time left today" }
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        inFront(YOUTUBE)
        waitUntil { title() == "Using YouTube, 29:00 left" }

        // A non-interactive screen stops counting in the same way; after a minute off and a minute
        // on, Video still has 29 minutes.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        waitUntil { title() == "Time left today" }
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        letTicksPass()
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(true)
        letTicksPass()
        assertEquals(MINUTES.toSeconds(29), VideoTracking.usageTimeLeftSecs)
    }

    @Test
    fun asksForUsageAccessAndTheStepPermissionWhenItLacksThem() {
        setUsageAccess(false)
        // Signed out in setUp, the step read gives the permission-required result instead of a
        // count.
        assertEquals(STEP_COUNT_PERMISSION_REQUIRED, stepsSince(0))
        start()
        waitUntil { notifications.getNotification(2351) != null }
        assertEquals("Please grant Usage Stats permission", extra(2349, Notification.EXTRA_TEXT))
        // The last saved intent of the PendingIntent is the one a tap would send.
        val intent = shadowOf(notifications.getNotification(2351).contentIntent).savedIntents.last()
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("request_google_integration", false))
    }

    @Test
    fun overlayBlocksACategoryOutOfTimeUntilTheDeviceLocks() {
        ShadowSettings.setCanDrawOverlays(true)
        // Robolectric's first window takes longer than the tracker's 250 ms tick to add.
        View(app).let {
            app.windowManager.addView(it, WindowManager.LayoutParams())
            app.windowManager.removeView(it)
        }
        // 30 minutes of use leaves Video with nothing left as soon as the service sees YouTube in
        // front.
        VideoTracking[YOUTUBE]!!.usageDuration = MINUTES.toMillis(30)
        inFront(YOUTUBE)
        start()
        // The window can be added before its texts are set, so the header is awaited too.
        waitUntil { overlays().isNotEmpty() && overlays()[0].text(R.id.header).isNotEmpty() }
        val overlay = overlays().single()
        assertEquals("Time is up", overlay.text(R.id.header))
        assertEquals("Walk 50 steps to unlock these apps again.", overlay.text(R.id.body))
        assertTrue(VideoTracking.hasOverlayStarted)

        // Tapping walk turns the overlay into its progress state and hides the button.
        overlay.findViewById<Button>(R.id.walk)!!.performClick()
        waitUntil { overlay.text(R.id.header) == "Keep walking" }
        assertEquals(View.VISIBLE, overlay.findViewById<View>(R.id.progress)!!.visibility)
        assertEquals(View.GONE, overlay.findViewById<View>(R.id.walk)!!.visibility)

        // Restricted input mode counts as the device being locked, which removes the overlay.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setinRestrictedInputMode(true)
        waitUntil { overlays().isEmpty() }
    }

    @Test
    fun withoutTheOverlayPermissionANotificationAsksForIt() {
        // Overlay drawing is not granted here, so the exhausted category gets notification 2350
        // and no window.
        VideoTracking[YOUTUBE]!!.usageDuration = MINUTES.toMillis(30)
        inFront(YOUTUBE)
        start()
        waitUntil { notifications.getNotification(2350) != null }
        assertEquals("Please grant permission to draw over apps", extra(2350, Notification.EXTRA_TEXT))
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun fiftyStepsSinceTheOverlayStartedUnlockTheCategory() {
        addStepDetector()
        // Signing in and subscribing to step counts makes the walk below countable.
        Fitness.getRecordingClient(app, signIn()).subscribe(DataType.AGGREGATE_STEP_COUNT_DELTA)
        VideoTracking[YOUTUBE]!!.usageDuration = MINUTES.toMillis(30)
        // Records overlayStartTime, from which steps are counted.
        VideoTracking.startOverlayTracking()
        walk(49)
        // 49 steps are one short of the 50 that reset leaves as remainingSteps; one more reaches
        // it.
        assertEquals(49, stepsSince(VideoTracking.overlayStartTime))
        walk(1)

        start()
        waitUntil { !VideoTracking.hasOverlayStarted }
        // Unlocking gives the same ten-minute allowance as reset.
        assertEquals(MINUTES.toSeconds(10), VideoTracking.usageTimeLeftSecs)
        // Signed in, the service posts no notification 2351.
        assertEquals(null, notifications.getNotification(2351))
    }
}
