/*
 * Converts Android usage statistics into AppUsageInfo records and reports the app last moved to
 * the foreground. Aggregated stats arrive as a map keyed by package name, and each entry is
 * resolved through PackageManager into a label, an icon and a foreground time. The Today variants
 * start the window at local midnight, and other windows end at the current time unless the caller
 * passes an end.
 */
@file:JvmName("UsageStatsUtil")
@file:JvmMultifileClass

package app.unhook.android.util

import android.app.usage.UsageEvents
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.PackageManager

import app.unhook.android.model.AppUsageInfo

import java.util.concurrent.TimeUnit

fun UsageStats.appUsageInfo(packageManager: PackageManager): AppUsageInfo {
    // A package that PackageManager cannot resolve throws NameNotFoundException; the null then
    // makes the title fall back to the package name and leaves the icon null.
    val applicationInfo = try {
        packageManager.getApplicationInfo(packageName, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }
    val title = applicationInfo?.let { packageManager.getApplicationLabel(applicationInfo) } ?: packageName
    val icon = applicationInfo?.let { packageManager.getApplicationIcon(applicationInfo) }
    return AppUsageInfo(packageName, title, icon, totalTimeInForeground)
}

@JvmOverloads
fun UsageStatsManager.allAppsUsageInfo(packageManager: PackageManager,
                                          startTimeMillis: Long,
                                          endTimeMillis: Long = System.currentTimeMillis()): List<AppUsageInfo> {
    return queryAndAggregateUsageStats(startTimeMillis, endTimeMillis)
            .map { it.value.appUsageInfo(packageManager) }
}

@JvmOverloads
fun UsageStatsManager.appUsageInfo(packageManager: PackageManager,
                                      packageName: String,
                                      startTimeMillis: Long,
                                      endTimeMillis: Long = System.currentTimeMillis()): AppUsageInfo? {
    // A package with no usage in the window is absent from the aggregated map, so the result is
    // null.
    return queryAndAggregateUsageStats(startTimeMillis, endTimeMillis)[packageName]?.appUsageInfo(packageManager)
}

fun UsageStatsManager.allAppsUsageInfoToday(packageManager: PackageManager) =
        allAppsUsageInfo(packageManager, startOfDayMillis())

fun UsageStatsManager.appUsageInfoToday(packageManager: PackageManager, packageName: String) =
        appUsageInfo(packageManager, packageName, startOfDayMillis())

/**
 * Scans every event from the last hour and keeps the package of the last MOVE_TO_FOREGROUND event
 * read, so it returns null without the permission or when no such event exists.
 */
fun UsageStatsManager.getForegroundApp(context: Context): String? {
    var currentApp: String? = null
    if (context.hasUsageStatsPermission) {
        val currentTime = System.currentTimeMillis()
        val usageEvents = queryEvents(currentTime - TimeUnit.HOURS.toMillis(1), currentTime)
        // This one Event instance is refilled by each getNextEvent call rather than allocated per
        // event.
        val usageEvent = UsageEvents.Event()
        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(usageEvent)
            if (usageEvent.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                currentApp = usageEvent.packageName
            }
        }
    }
    return currentApp
}
