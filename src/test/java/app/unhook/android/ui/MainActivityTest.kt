/*
 * Launches MainActivity under Robolectric and checks its dashboard tabs, the onboarding redirect,
 * the options-menu handlers and the step-permission request that googleIntegrationIntent triggers.
 * Pages, toasts and started activities arrive after background work, so tests wait for them with
 * waitUntil. The onboarded setup stores the onboarded flag and resets every category to an unused
 * 30-minute limit with no account and no recorded steps; the onboarding test clears that flag
 * again.
 */
package app.unhook.android.ui

import android.app.Activity
import android.content.Intent
import android.preference.PreferenceManager
import android.provider.Settings
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView

import app.unhook.android.R
import app.unhook.android.addStepDetector
import app.unhook.android.app
import app.unhook.android.install
import app.unhook.android.letTicksPass
import app.unhook.android.model.SocialTracking
import app.unhook.android.model.categories
import app.unhook.android.service.TrackerService
import app.unhook.android.signIn
import app.unhook.android.signOut
import app.unhook.android.ui.onboarding.OnboardingActivity
import app.unhook.android.waitUntil
import app.unhook.android.walk

import com.google.android.gms.fitness.StepRecording

import java.util.concurrent.TimeUnit.MINUTES

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun onboarded() {
        // Without this flag MainActivity starts OnboardingActivity, as the onboarding test shows;
        // commit writes it at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("onboarded", true).commit()
        categories.forEach { it.reset(); it.resetTimeLimit() }
        signOut()
        StepRecording.stepTimes.clear()
    }

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity =
            Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /**
     * Switching the pager is not enough on its own: the page counts only once a fragment shows
     * this tab's category and has laid out its first row.
     */
    private fun rows(activity: MainActivity, tab: Int): RecyclerView {
        activity.findViewById<ViewPager>(R.id.pager)!!.currentItem = tab
        fun page() = activity.supportFragmentManager.fragments.map { it.view!!.findViewById<RecyclerView>(android.R.id.list)!! }
                .firstOrNull { (it.adapter as Adapter).category == categories[tab] && it.findViewHolderForAdapterPosition(0) != null }
        waitUntil { page() != null }
        return page()!!
    }

    /**
     * Gives the TextView itself, so tests can check its text or visibility.
     */
    private fun RecyclerView.text(position: Int, id: Int) =
            findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id)!!

    @Test
    fun dashboardShowsEachCategoryWithItsInstalledApps() {
        install("com.instagram.android", "Instagram")
        // Five minutes of Instagram leaves Social 30 − 5 = 25 minutes.
        SocialTracking["com.instagram.android"]!!.usageDuration = MINUTES.toMillis(5)

        val activity = launch()

        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)!!
        assertEquals(listOf("Social", "Video", "Games"), (0..2).map { (tabs.getTabAt(it)!!.customView as TextView).text })
        assertEquals(ContextCompat.getColor(app, R.color.video), (tabs.getTabAt(1)!!.customView as TextView).currentTextColor)
        val social = rows(activity, 0)
        // The header plus Instagram; Social apps that are not installed get no row.
        assertEquals(2, social.adapter!!.itemCount)
        assertEquals("25 mins", social.text(0, R.id.timeLeft).text)
        assertEquals(View.VISIBLE, social.text(0, R.id.appUsageHeader).visibility)
        assertEquals("Instagram", social.text(1, R.id.name).text)
        assertEquals("5 mins", social.text(1, R.id.duration).text)
        for (tab in 1..2) {
            val empty = rows(activity, tab)
            // With no installed apps only the header remains, and its app-usage heading is hidden.
            assertEquals(1, empty.adapter!!.itemCount)
            assertEquals("30 mins", empty.text(0, R.id.timeLeft).text)
            assertEquals(View.GONE, empty.text(0, R.id.appUsageHeader).visibility)
        }
        // Launching also starts the tracker service.
        assertEquals(TrackerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun onboardingIsLaunchedOnlyOnce() {
        // Clearing the preferences removes the onboarded flag, so this launch starts
        // OnboardingActivity.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit()
        launch()
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(OnboardingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // The flag is set again here by the code under test, so the second launch starts nothing.
        waitUntil { PreferenceManager.getDefaultSharedPreferences(app).getBoolean("onboarded", false) }
        launch()
        letTicksPass()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun menuOpensTheOverlayPermissionSettingsAndHidesTheStepItems() {
        val activity = launch()
        val menu = PopupMenu(activity, View(activity)).menu
        activity.onCreateOptionsMenu(menu)
        activity.onPrepareOptionsMenu(menu)
        // With no account signed in, only the first of the five items is visible.
        assertEquals(listOf(true, false, false, false, false), (0 until menu.size()).map { menu.getItem(it).isVisible })

        shadowOf(activity).clickMenuItem(R.id.action_toast_permission)

        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)
        assertEquals("package:app.unhook.android", request.intent.dataString)
        // The settings screen is started for a result with request code 101, for this app's
        // package, and a toast explains the request.
        assertEquals(101, request.requestCode)
        assertEquals("Please allow drawing over other apps for App time limits", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun menuHandlersRecordAndShowTodaysSteps() {
        addStepDetector()
        signIn()
        val activity = launch()
        // With an account and a step detector, launching turns on step recording by itself.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Successfully enabled step recording" }
        walk(3)

        shadowOf(activity).clickMenuItem(R.id.action_show_todays_step_count)
        // The three simulated steps are the whole of today's count.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Steps: 3" }

        shadowOf(activity).clickMenuItem(R.id.action_stop_recording_steps)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Successfully disabled step recording" }

        shadowOf(activity).clickMenuItem(R.id.action_launch_onboarding)
        assertEquals(OnboardingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun recordingFailsWithoutAStepDetector() {
        signIn()
        val activity = launch()
        shadowOf(activity).clickMenuItem(R.id.action_start_recording_steps)
        // Signed in but with no step detector, enabling recording fails with the reason in its
        // toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == "There was a problem enabling step recording: This device has no step detector" }
    }

    @Test
    fun googleIntegrationIntentAsksForTheStepPermissionThenRecords() {
        addStepDetector()
        val activity = launch(MainActivity.googleIntegrationIntent(app))
        // The intent makes MainActivity start an activity for result with code 102.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(102, request.requestCode)

        // The account is stored before the result arrives, just as Google's sign-in activity
        // stores it before returning.
        signIn()
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        waitUntil { ShadowToast.getTextOfLatestToast() == "Successfully enabled step recording" }
    }

    @Test
    fun todaysStepsAsksForThePermissionWithoutAnAccount() {
        val activity = launch()
        shadowOf(activity).clickMenuItem(R.id.action_show_todays_step_count)
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // With no account, asking for today's steps starts the same 102 request instead of
        // reading.
        assertEquals(102, shadowOf(activity).nextStartedActivityForResult.requestCode)
    }
}
