/*
 * Hosts the category tabs and runs startup. It builds the pager and tabs, initialises analytics on
 * a dedicated single thread, sends first-time users to onboarding, starts TrackerService and
 * subscribes to step recording. Step-count permission is requested either when the activity is
 * launched with the extra from googleIntegrationIntent or when showStepCountToday finds it
 * missing. Both paths use REQUEST_CODE_REQUEST_OAUTH, and onActivityResult retries the recording
 * subscription when that request succeeds. Onboarding state is one flag in the default shared
 * preferences, set when onboarding is launched.
 */
package app.unhook.android.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import app.unhook.android.R
import app.unhook.android.service.startTrackerService
import app.unhook.android.ui.onboarding.OnboardingActivity
import app.unhook.android.util.getLastSignedInAccount
import app.unhook.android.util.getStepCountSince
import app.unhook.android.util.hasStepCountPermission
import app.unhook.android.util.requestShowToastPermission
import app.unhook.android.util.STEP_COUNT_PERMISSION_REQUIRED
import app.unhook.android.util.requestStepCountPermission
import app.unhook.android.util.startOfDayMillis
import app.unhook.android.util.toast

import com.amplitude.api.Amplitude
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.DataType

import kotlinx.coroutines.experimental.DefaultDispatcher
import kotlinx.coroutines.experimental.ThreadPoolDispatcher
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.newSingleThreadContext
import kotlinx.coroutines.experimental.withContext
import kotlinx.coroutines.experimental.android.UI

import org.json.JSONObject

import timber.log.Timber

private const val REQUEST_CODE_REQUEST_OAUTH = 102

/**
 * Single-threaded, so analytics work launched on it runs one task at a time in launch order.
 */
internal val amplitudeDispatcher: ThreadPoolDispatcher = newSingleThreadContext("Amplitude")

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Initialize the view pager
        val pagerAdapter = PagerAdapter(supportFragmentManager, this)
        findViewById<ViewPager>(R.id.pager)!!.adapter = pagerAdapter

        // Initialize amplitude analytics
        launch(amplitudeDispatcher) {
            Amplitude.getInstance()
                .initialize(this@MainActivity,
                    AMP_API_KEY)
                .enableForegroundTracking(application)
        }

        // Launch onboarding if necessary, otherwise log dashboard view
        launch(UI) {
            // needOnboarding reads preferences off the main thread and the branch resumes on UI;
            // the dashboard event is logged only when onboarding is skipped.
            if (needOnboarding()) {
                launchOnboarding()
            } else {
                // Launched on the same single thread as the initialisation above, which was queued
                // first, so the event is logged after initialisation.
                launch(amplitudeDispatcher) {
                    Amplitude.getInstance().logEvent(
                        "view dashboard",
                        JSONObject(mapOf(
                            "tab" to pagerAdapter.getPageTitle(0),
                            "source" to "default"
                        ))
                    )
                }
            }
        }

        // Request step count permission if we were told to at launch
        intent.apply {
            if (getBooleanExtra(EXTRA_KEY_REQ_STEPS_PERM, false)) {
                // Uses the same request code that onActivityResult checks, so granting the
                // permission here also starts step recording.
                requestStepCountPermission(this@MainActivity, REQUEST_CODE_REQUEST_OAUTH)
            }
        }

        // Start the service
        startTrackerService(this)

        // Set up the tabs
        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)!!
        tabLayout.setupWithViewPager(findViewById(R.id.pager))
        // The listener added below handles later selections; this line colours the indicator for
        // the tab selected at start.
        tabLayout.setSelectedTabIndicatorColor(
            pagerAdapter.getTabColor(tabLayout.selectedTabPosition))
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {}
            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.apply {
                    findViewById<TabLayout>(R.id.tabLayout)!!.apply {
                        setSelectedTabIndicatorColor(pagerAdapter.getTabColor(position))
                    }
                    // Every tab selection logs source "tap", while the first dashboard view logs
                    // "default".
                    Amplitude.getInstance().logEvent(
                        "view dashboard",
                        JSONObject(mapOf(
                            "tab" to pagerAdapter.getPageTitle(position),
                            "source" to "tap"
                        ))
                    )
                }
            }
        })
        tabLayout.apply {
            // Custom tab views are set after setupWithViewPager, which creates the tabs from the
            // adapter.
            for (i in 0 until tabCount) {
                getTabAt(i)?.customView = pagerAdapter.getTabView(i)
            }
        }

        // Subscribes only if a signed-in account already has step permission; otherwise the
        // subscription waits for a successful permission result in onActivityResult.
        startRecordingSteps()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.run {
            menuInflater.inflate(R.menu.main, this)
        }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.run {
            // Only the toast-permission item is ever visible, and only on Android M or newer; all
            // other items are hidden.
            findItem(R.id.action_toast_permission)?.isVisible = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            findItem(R.id.action_show_todays_step_count)?.isVisible = false
            findItem(R.id.action_start_recording_steps)?.isVisible = false
            findItem(R.id.action_stop_recording_steps)?.isVisible = false
            findItem(R.id.action_launch_onboarding)?.isVisible = false
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_toast_permission -> {
                requestShowToastPermission(101)
                return true
            }
            R.id.action_show_todays_step_count -> {
                showStepCountToday()
                return true
            }
            R.id.action_start_recording_steps -> {
                startRecordingSteps()
                return true
            }
            R.id.action_stop_recording_steps -> {
                stopRecordingSteps()
                return true
            }
            R.id.action_launch_onboarding -> {
                launchOnboarding()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun showStepCountToday() {
        // The Fitness query runs on the default dispatcher, and the toast or the permission
        // request follows on the UI thread.
        launch(UI) {
            // Show today's step count
            val stepCount = withContext(DefaultDispatcher) {
                getStepCountSince(this@MainActivity, startOfDayMillis())
            }

            // A result equal to STEP_COUNT_PERMISSION_REQUIRED triggers the permission request;
            // any other value is shown as the step count.
            if (STEP_COUNT_PERMISSION_REQUIRED == stepCount) {
                // Request permission if we don't have it
                launch {
                    requestStepCountPermission(this@MainActivity, REQUEST_CODE_REQUEST_OAUTH)
                }
            } else {
                toast("Steps: %d", Toast.LENGTH_LONG, stepCount)
            }
        }
    }

    private fun startRecordingSteps() {
        launch(UI) {
            val account = getLastSignedInAccount(this@MainActivity)
            // Without a signed-in account or step permission, nothing happens and nothing is
            // shown.
            if (account != null && hasStepCountPermission(account)) {
                Fitness.getRecordingClient(this@MainActivity, account)
                    .subscribe(DataType.AGGREGATE_STEP_COUNT_DELTA)
                    .addOnSuccessListener {
                        toast(
                            "Successfully enabled step recording")
                    }
                    .addOnFailureListener {
                        Timber.e(it, "There was a problem enabling step recording")
                        toast(
                            "There was a problem enabling step recording: " + it.message)
                    }
            }
        }
    }

    private fun stopRecordingSteps() {
        launch(UI) {
            val account = getLastSignedInAccount(this@MainActivity)
            // Unsubscribing needs only an account, not the permission check that subscribing
            // requires.
            if (account != null) {
                Fitness.getRecordingClient(this@MainActivity, account)
                    .unsubscribe(DataType.AGGREGATE_STEP_COUNT_DELTA)
                    .addOnSuccessListener {
                        toast(
                            "Successfully disabled step recording")
                    }
                    .addOnFailureListener {
                        Timber.e(it, "There was a problem disabling step recording")
                        toast(
                            "There was a problem disabling step recording: %s", Toast.LENGTH_SHORT, it.message)
                    }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // This request code matches the step-count permission requests in onCreate and
        // showStepCountToday, so a granted permission retries the recording subscription. Any
        // other code or result, including 101 from the toast permission, goes to the default
        // handling.
        if (RESULT_OK == resultCode && REQUEST_CODE_REQUEST_OAUTH == requestCode) {
            startRecordingSteps()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    // True until launchOnboarding has stored the flag.
    private suspend fun needOnboarding(): Boolean {
        return withContext(DefaultDispatcher) {
            !PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                .getBoolean(PREF_KEY_ONBOARDED, false)
        }
    }

    // The flag is written when onboarding starts, so needOnboarding returns false from then on,
    // whether or not onboarding was completed.
    private fun launchOnboarding() {
        startActivity(Intent(this@MainActivity, OnboardingActivity::class.java))
        launch {
            PreferenceManager.getDefaultSharedPreferences(this@MainActivity).edit()
                .putBoolean(PREF_KEY_ONBOARDED, true).apply()
        }
    }

    companion object {
        private const val AMP_API_KEY = "YOUR_AMPLITUDE_API_KEY"
        private const val PREF_KEY_ONBOARDED = "onboarded"
        /**
         * Set by googleIntegrationIntent and read in onCreate.
         */
        private const val EXTRA_KEY_REQ_STEPS_PERM = "request_google_integration"

        @JvmStatic
        fun googleIntegrationIntent(context: Context) : Intent {
            return Intent(context, MainActivity::class.java)
                .putExtra(EXTRA_KEY_REQ_STEPS_PERM, true)
        }
    }
}
