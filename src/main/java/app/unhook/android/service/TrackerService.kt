/*
 * Runs a foreground service that polls the foreground app, charges its usage time to that app's
 * category, and covers the screen with a blocking overlay when the category runs out of time until
 * enough steps are walked. onStartCommand posts the first foreground notification and then
 * launches two endless coroutines. startUpdates polls roughly every 250 ms and updates per-app
 * usage, the notification and the overlay. trackStepCount polls every 30 seconds, credits steps to
 * categories whose overlay has started, and resets a category once it needs no more steps. Both
 * loops share lastPackageName, the recycle buffer and overlayView, while drawOverlay and
 * updateOverlay post their view work to the UI dispatcher. The file-level running flag stops
 * startTrackerService from sending another start request while the service is live, and onDestroy
 * cancels both jobs and drops the notification.
 */
package app.unhook.android.service

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.PendingIntent
import android.app.Service
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.support.v4.app.NotificationCompat
import android.support.v4.app.ServiceCompat
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import app.unhook.android.R
import app.unhook.android.model.CategoryTracking
import app.unhook.android.model.GamesTracking
import app.unhook.android.model.SocialTracking
import app.unhook.android.model.VideoTracking
import app.unhook.android.model.categories
import app.unhook.android.model.getCategory
import app.unhook.android.ui.MainActivity
import app.unhook.android.util.NotificationHelper
import app.unhook.android.util.appName
import app.unhook.android.util.canDrawOverlays
import app.unhook.android.util.getForegroundApp
import app.unhook.android.util.getStepCountSince
import app.unhook.android.util.hasStepCountPermission
import app.unhook.android.util.isDeviceLocked
import app.unhook.android.util.isScreenOn
import app.unhook.android.util.layoutInflater
import app.unhook.android.util.usageStatsManager
import app.unhook.android.util.windowManager

import com.amplitude.api.Amplitude

import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch

import org.json.JSONObject

import timber.log.Timber

import java.util.concurrent.TimeUnit

import kotlin.math.max

/**
 * Three distinct notification ids, so the foreground status, the overlay-permission prompt and the
 * step-permission prompt can each be posted and cancelled on their own.
 */
private const val FOREGROUND_APP_NOTIFICATION_ID = 2349

private const val OVERLAY_PERMISSION_NOTIFICATION_ID = 2350

private const val GOOGLE_INTEGRATION_NOTIFICATION_ID = 2351

/**
 * Pause between foreground-app polls in startUpdates, also waited once before the first poll.
 */
private const val USAGE_STATS_INTERVAL_MILLIS = 250L

/**
 * Set in onStartCommand and cleared in onDestroy; as a top-level var it starts as false again in a
 * new process.
 */
private var running = false

/**
 * 30 000 ms between passes of trackStepCount.
 */
internal val STEP_COUNT_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(30)

/**
 * Does nothing while the service is running. Otherwise it uses startForegroundService, which on
 * Android O and newer requires the service to call startForeground soon after; onStartCommand does
 * this.
 */
fun startTrackerService(context: Context) {
	if (!running) {
		ContextCompat.startForegroundService(context, Intent(context, TrackerService::class.java))
	}
}


/**
 * InflateParams is suppressed because overlayView is inflated with a null parent and is attached
 * to the window manager rather than to a view group.
 */
@SuppressLint("InflateParams")
class TrackerService : Service() {
    /** Initialized in onStartCommand. */
    private lateinit var updatesJob: Job
    /** Initialized in onStartCommand. */
    private lateinit var stepCountJob: Job
    private val notificationHelper by lazy { NotificationHelper(applicationContext) }
    /**
     * Package seen on the previous poll, or null after the screen turns off or the device locks.
     * Usage time is added only when the current package equals it, so the first poll of a newly
     * opened app adds nothing.
     */
    private var lastPackageName: CharSequence? = null
    /**
     * Scratch buffer handed to every DateUtils.formatElapsedTime call; each call still returns its
     * own String.
     */
    private val recycle = StringBuilder(5)
    /**
     * Inflated once and reused. Its parent is non-null exactly while it is attached to the window,
     * and drawOverlay and removeOverlay use that as their attached test.
     */
    private val overlayView by lazy { layoutInflater.inflate(R.layout.blocking_overlay, null) }

    /**
     * Category labels used in notification text and as the category value in analytics events.
     */
    private val social by lazy { getString(R.string.social) }
    private val video by lazy { getString(R.string.video) }
    private val games by lazy { getString(R.string.games) }

    /**
     * One builder shared by every foreground update; each update overwrites its title and text,
     * and tapping it opens MainActivity with its parent stack.
     */
    private val foregroundNotification by lazy {
        notificationHelper.primaryChannelNotification
                .setSmallIcon(R.drawable.stat_notify_app)
                .setContentIntent(TaskStackBuilder.create(this)
                        .addNextIntentWithParentStack(Intent(this, MainActivity::class.java))
                        .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
                .setShowWhen(false)
    }

    /**
     * Sets the app theme on the service context before the superclass setup and before anything is
     * inflated from it.
     */
    override fun onCreate() {
        setTheme(R.style.AppTheme)
        super.onCreate()
    }

    /**
     * Runs on each start request. The work happens in a coroutine on the default dispatcher, so
     * this returns at once with the superclass's default sticky restart mode.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        running = true

        launch {
            // Null when the foreground app can't be read; in that case the usage-stats permission
            // prompt becomes the foreground notification instead of the time summary.
            val packageName = usageStatsManager.getForegroundApp(applicationContext)
            lastPackageName = packageName

            val notification: NotificationCompat.Builder
            if (packageName == null) {
                notification = createUsageStatsPermissionNotification()
            } else {
                // formatElapsedTime turns 90 seconds into "01:30" and 3725 seconds into "1:02:05",
                // one value for each of the three categories.
                notification = foregroundNotification.setContentTitle(getString(R.string.app_usage_time_remaining))
                        .setContentText(
                                "$social: ${DateUtils.formatElapsedTime(recycle, SocialTracking.usageTimeLeftSecs)}, " +
                                        "$video: ${DateUtils.formatElapsedTime(recycle, VideoTracking.usageTimeLeftSecs)}, " +
                                        "$games: ${DateUtils.formatElapsedTime(recycle, GamesTracking.usageTimeLeftSecs)}"
                        )
            }

            // startUpdates reuses this id in notify(), which updates this foreground notification
            // in place.
            startForeground(FOREGROUND_APP_NOTIFICATION_ID, notification.build())
            // Both loops start only after startForeground has been called, and their jobs are kept
            // so onDestroy can cancel them.
            updatesJob = launch { startUpdates() }
            stepCountJob = launch { trackStepCount() }
        }

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Tapping opens the usage-access settings screen, but only if some activity handles that
     * action; otherwise the notification has no tap action. Auto-cancel dismisses it once it is
     * tapped.
     */
    private fun createUsageStatsPermissionNotification(): NotificationCompat.Builder {
        val notification = notificationHelper.primaryChannelNotification
                .setContentTitle("Need permission")
                .setContentText("Please grant Usage Stats permission")
                .setSmallIcon(android.R.drawable.stat_notify_error)

        val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
        if (intent.resolveActivity(packageManager) != null) {
            notification.setContentIntent(TaskStackBuilder.create(this).addNextIntentWithParentStack(intent)
                    .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
        }
        return notification.setAutoCancel(true)
    }

    /**
     * Tapping reopens MainActivity with the extra that makes it request step-count permission at
     * launch.
     */
    private fun createStepCountPermissionNotification(): NotificationCompat.Builder {
        val notification = notificationHelper.primaryChannelNotification
                .setContentTitle("Need permission")
                .setContentText("Please enable Google account integration to record step count")
                .setSmallIcon(android.R.drawable.stat_notify_error)

        return notification.setContentIntent(TaskStackBuilder.create(this)
                .addNextIntentWithParentStack(MainActivity.googleIntegrationIntent(this))
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
    }

    /**
     * Called only when canDrawOverlays is false. The settings intent carries this app's package
     * URI, so the screen opens on this app's own toggle; that action exists from Android M, hence
     * the TargetApi.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun createOverlayPermissionNotification(): NotificationCompat.Builder {
        return notificationHelper.primaryChannelNotification
                .setContentTitle("Need permission")
                .setContentText("Please grant permission to draw over apps")
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentIntent(TaskStackBuilder.create(this)
                        .addNextIntentWithParentStack(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse(String.format("package:%s", packageName))))
                        .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
    }

    /**
     * Each pass reads the foreground app and, if the same app was foreground on the last pass,
     * charges it the elapsed time. It then refreshes the per-app notification, shows or removes
     * the overlay for the app's category, and posts the general summary whenever the foreground
     * package changed.
     */
    private suspend fun startUpdates() {
        delay(USAGE_STATS_INTERVAL_MILLIS)
        while (true) {
            val packageName = usageStatsManager.getForegroundApp(applicationContext)
            // With lastPackageName cleared, the match check below fails while the screen is off or
            // locked, so that time is never added to usage.
            if (!isScreenOn || isDeviceLocked) lastPackageName = null
            // If either the package or its category is null, no tracking happens on this pass and
            // any overlay is removed.
            val category = getCategory(packageName)

            val appTracking = if (packageName != null && category != null) category[packageName] else null

            if (packageName != null && category != null) {
                val timeNow = SystemClock.elapsedRealtime()
                val overlayStarted = category.hasOverlayStarted
                // Worked example: polls at 10 000 ms and 10 260 ms for the same app add 260 ms to
                // usageDuration, because usageStartTime was set to 10 000 on the earlier pass.
                // Nothing is added while the category's overlay has started.
                if (!overlayStarted && lastPackageName == packageName) {
                    appTracking?.let {
                        it.usageDuration += timeNow - it.usageStartTime
                    }
                    // The title shows the app's label, or the package name if appName returns
                    // null, together with its category's remaining time.
                    val notification = foregroundNotification.setContentTitle(getString(R.string.using_app, appName(packageName)
                            ?: packageName, DateUtils.formatElapsedTime(recycle, category.usageTimeLeftSecs)))
                            .setContentText(
                                    "$social: ${DateUtils.formatElapsedTime(recycle, SocialTracking.usageTimeLeftSecs)}, " +
                                            "$video: ${DateUtils.formatElapsedTime(recycle, VideoTracking.usageTimeLeftSecs)}, " +
                                            "$games: ${DateUtils.formatElapsedTime(recycle, GamesTracking.usageTimeLeftSecs)}"
                            )
                    notificationHelper.notify(FOREGROUND_APP_NOTIFICATION_ID, notification)
                }
                // The interval restarts on every tracked pass, including passes that added
                // nothing, so skipped time (an app's first pass, an active overlay) is never
                // counted later.
                appTracking?.let {
                    it.usageStartTime = timeNow
                }

                // Blocking needs the category out of time and the screen on and unlocked;
                // otherwise any shown overlay is removed. A category with exactly 0 seconds left
                // is already blocked.
                if (category.usageTimeLeftSecs <= 0L && isScreenOn && !isDeviceLocked) {
                    // startOverlayTracking and the "overlay shown" event happen once per blocking
                    // episode; later passes see hasOverlayStarted and only refresh the view.
                    if (!category.hasOverlayStarted) {
                        category.startOverlayTracking()
                        Amplitude.getInstance().logEvent("overlay shown",
                                JSONObject(mapOf(
                                        "category" to when (category) {
                                            is SocialTracking -> social
                                            is VideoTracking -> video
                                            is GamesTracking -> games
                                        },
                                        "app id" to appTracking?.packageName)))
                    }
                    if (canDrawOverlays) {
                        // Adds the view only if it is not attached yet, while updateOverlay
                        // refreshes its texts and progress on every blocked pass.
                        if (overlayView.parent == null) drawOverlay(category)
                        updateOverlay(category)
                        // The overlay-permission prompt is cleared once drawing is allowed.
                        notificationHelper.cancel(OVERLAY_PERMISSION_NOTIFICATION_ID)
                    } else notificationHelper.notify(OVERLAY_PERMISSION_NOTIFICATION_ID, createOverlayPermissionNotification())
                } else {
                    removeOverlay()
                }

                Timber.i("$category, ${appTracking?.toString()}")
            } else {
                removeOverlay()
            }

            // TextUtils.equals treats two nulls as equal, so a package that stays unreadable posts
            // the permission prompt once rather than on every pass.
            if (!TextUtils.equals(packageName, lastPackageName)) {
                if (packageName == null) {
                    // Uses the foreground id, so the prompt replaces the status notification while
                    // the foreground app can't be read.
                    notificationHelper.notify(FOREGROUND_APP_NOTIFICATION_ID, createUsageStatsPermissionNotification())
                } else {
                    // When the foreground package changes, the per-app title gives way to the
                    // three-category summary until the next matching pass.
                    val notification = foregroundNotification.setContentTitle(getString(R.string.app_usage_time_remaining))
                            .setContentText(
                                    "$social: ${DateUtils.formatElapsedTime(recycle, SocialTracking.usageTimeLeftSecs)}, " +
                                            "$video: ${DateUtils.formatElapsedTime(recycle, VideoTracking.usageTimeLeftSecs)}, " +
                                            "$games: ${DateUtils.formatElapsedTime(recycle, GamesTracking.usageTimeLeftSecs)}"
                            )
                    notificationHelper.notify(FOREGROUND_APP_NOTIFICATION_ID, notification)
                }
                lastPackageName = packageName
            }

            delay(USAGE_STATS_INTERVAL_MILLIS)
        }
    }

    /**
     * For each category whose overlay has started, counts the steps taken since overlayStartTime.
     * Once remainingSteps is at or below zero it resets the category and logs "steps completed".
     * Without step permission it posts a prompt instead, and it cancels that prompt once
     * permission exists.
     */
    private suspend fun trackStepCount() {
        while (true) {
            if (hasStepCountPermission(this)) {
                categories.filter { it.hasOverlayStarted }.forEach {
                    // A negative result from getStepCountSince is stored as 0.
                    it.stepCount = max(getStepCountSince(baseContext, it.overlayStartTime), 0)
                    if (it.remainingSteps <= 0) {
                        it.reset()
                        Amplitude.getInstance().logEvent("steps completed",
                                JSONObject(mapOf(
                                        "category" to getText(when (it) {
                                            is SocialTracking -> R.string.social
                                            is VideoTracking -> R.string.video
                                            is GamesTracking -> R.string.games
                                        }))))
                    }
                }
                // Cancelled on every pass that has permission, so the prompt disappears on the
                // first pass after permission is granted.
                notificationHelper.cancel(GOOGLE_INTEGRATION_NOTIFICATION_ID)
            } else notificationHelper.notify(GOOGLE_INTEGRATION_NOTIFICATION_ID, createStepCountPermissionNotification())

            delay(STEP_COUNT_INTERVAL_MILLIS)
        }
    }

    /**
     * Removes the view only when it is attached, so it can run on every pass where no overlay
     * should show.
     */
    private fun removeOverlay() {
        if (overlayView.parent != null) {
            windowManager.removeView(overlayView)
        }
    }

    /**
     * Builds full-screen, translucent window parameters, wires the walk button, tints the button
     * and progress bar in the category's colour, and attaches the view on the UI dispatcher.
     */
    private fun drawOverlay(categoryTracking: CategoryTracking) {
        val params = WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                else WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT)
        params.gravity = Gravity.CENTER_VERTICAL or Gravity.START
        params.x = 0
        params.y = 0

        // Pressing walk switches the overlay from the start prompt to the step-progress view.
        overlayView.findViewById<Button>(R.id.walk)!!.setOnClickListener {
            categoryTracking.showWalkButton = false
            updateOverlay(categoryTracking)
        }

        launch(UI) {
            // The bar's maximum is the total steps required: steps already counted plus those
            // remaining. For example, 120 counted and 380 remaining give a maximum of 500, and
            // updateOverlay then shows progress 120.
            overlayView.findViewById<ProgressBar>(R.id.progress)!!.max =
                    categoryTracking.stepCount + categoryTracking.remainingSteps

            val colorStateList = ContextCompat.getColorStateList(this@TrackerService, when (categoryTracking) {
                SocialTracking -> R.color.social
                VideoTracking -> R.color.video
                GamesTracking -> R.color.games
            })
            overlayView.findViewById<Button>(R.id.walk)!!.backgroundTintList = colorStateList

            // White text on the social colour, and the primary text colour for the other
            // categories.
            overlayView.findViewById<Button>(R.id.walk)!!.setTextColor(ContextCompat.getColor(this@TrackerService,
                    if (categoryTracking == SocialTracking) android.R.color.white else R.color.textColorPrimary))

            overlayView.findViewById<ProgressBar>(R.id.progress)!!.progressTintList = colorStateList

            windowManager.addView(overlayView, params)
        }
    }

    /**
     * Returns the launched Job, which callers ignore. showWalkButton chooses between the start
     * prompt with the icon and walk button and the in-progress view with the progress bar.
     */
    private fun updateOverlay(categoryTracking: CategoryTracking) = launch(UI) {
        overlayView.run {
            // The same sum drawOverlay uses as the bar's maximum, so both states name the full
            // requirement, not the steps left.
            val steps = categoryTracking.remainingSteps + categoryTracking.stepCount
            if (categoryTracking.showWalkButton) {
                findViewById<TextView>(R.id.header)!!.setText(R.string.steps_starting_header)
                findViewById<TextView>(R.id.body)!!.text = getString(R.string.steps_starting_body, steps)
                findViewById<ImageView>(R.id.icon)!!.visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.progress)!!.visibility = View.GONE
                findViewById<Button>(R.id.walk)!!.visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.header)!!.setText(R.string.steps_in_progress_header)
                findViewById<TextView>(R.id.body)!!.text = getString(R.string.steps_in_progress_body, steps)
                findViewById<ImageView>(R.id.icon)!!.visibility = View.GONE
                findViewById<ProgressBar>(R.id.progress)!!.visibility = View.VISIBLE
                findViewById<Button>(R.id.walk)!!.visibility = View.GONE
            }
            // Progress is set in both states, so the bar is already current when the walk button
            // reveals it.
            findViewById<ProgressBar>(R.id.progress)!!.progress = categoryTracking.stepCount
        }
    }

    /**
     * Cancels both polling loops, removes the foreground notification and clears running, so a
     * later startTrackerService call starts the service again.
     */
    override fun onDestroy() {
        if (running) {
            updatesJob.cancel()
            stepCountJob.cancel()
        }
        // Removing the foreground notification also removes the one the update loop kept posting
        // to, since both share one id.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        running = false
        super.onDestroy()
    }

    /**
     * Start-only service; binding returns null.
     */
    override fun onBind(intent: Intent?): Nothing? = null
}
