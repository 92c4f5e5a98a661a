/*
 * Checks under Robolectric that today's usage stats become entries named by app label, that an app
 * which isn't installed falls back to its package name with no icon, and that a single-app lookup
 * gives null for a package with no stats.
 */
package app.unhook.android.util

import android.app.usage.UsageStatsManager
import android.content.pm.PackageManager

import app.unhook.android.app
import app.unhook.android.install

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

@RunWith(RobolectricTestRunner::class)
class UsageStatsUtilTest {
    private val usageStatsManager = app.getSystemService(UsageStatsManager::class.java)!!
    private val packageManager: PackageManager = app.packageManager

    /**
     * Stamps each stat from just after the start of today to just before now, so it falls inside
     * today's window; millis becomes the foreground time that the helpers report as the duration.
     */
    private fun used(packageName: String, millis: Long) = shadowOf(usageStatsManager).addUsageStats(
            UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder().setPackageName(packageName)
            .setFirstTimeStamp(startOfDayMillis() + 1).setLastTimeStamp(System.currentTimeMillis() - 1)
            .setTotalTimeInForeground(millis).build())

    @Test
    fun todaysUsageNamesEachAppAndFallsBackToThePackageNameOnceUninstalled() {
        install("com.tumblr", "Tumblr")
        used("com.tumblr", 3000)
        used("com.gone.app", 2000)

        // After sorting, the assertions expect com.gone.app (2000 ms) first, then Tumblr (3000
        // ms).
        val all = usageStatsManager.allAppsUsageInfoToday(packageManager).sorted()

        assertEquals(listOf("com.gone.app", "Tumblr"), all.map { it.appName.toString() })
        assertEquals(listOf(2000L, 3000L), all.map { it.durationMillis })
        assertNull(all[0].icon)
        assertNotNull(all[1].icon)
        assertEquals("Tumblr", usageStatsManager.appUsageInfoToday(packageManager, "com.tumblr")!!.appName.toString())
        assertNull(usageStatsManager.appUsageInfoToday(packageManager, "com.unused.app"))
    }
}
