/*
 * Checks the category model: how time left follows from the limit and the usage, what reset and
 * resetTimeLimit each restore, how a category sums its apps, how getCategory picks a category for
 * a package, and how AppUsageInfo orders. The categories are shared objects whose state outlives a
 * test, so each test first sets the state it reads.
 */
package app.unhook.android.model

import java.util.concurrent.TimeUnit.MINUTES
import java.util.concurrent.TimeUnit.SECONDS

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CategoryTrackingTest {
    private val facebook = SocialTracking["com.facebook.katana"]!!

    @Test
    fun timeLeftIsTheLimitLessUsageInWholeSecondsAndNeverBelowZero() {
        SocialTracking.reset()
        // reset alone leaves a ten-minute allowance, so resetTimeLimit must follow to restore the
        // 30-minute limit.
        SocialTracking.resetTimeLimit()
        facebook.usageDuration = MINUTES.toMillis(29) + 1999
        // 1 800 000 − 1 741 999 = 58 001 ms, and the fraction is dropped to give 58 s.
        assertEquals(58L, SocialTracking.usageTimeLeftSecs)
        facebook.usageDuration = MINUTES.toMillis(31)
        // 31 minutes of usage exceeds the 30-minute limit by one minute, yet the result stops at
        // zero.
        assertEquals(0L, SocialTracking.usageTimeLeftSecs)
    }

    @Test
    fun resetGivesATenMinuteAllowanceAndClearsTheWalk() {
        facebook.usageDuration = MINUTES.toMillis(40)
        SocialTracking.startOverlayTracking()
        SocialTracking.stepCount = 49
        SocialTracking.showWalkButton = false
        // 49 of the 50 steps are taken, so one remains.
        assertEquals(1, SocialTracking.remainingSteps)

        SocialTracking.reset()

        assertEquals(0L, facebook.usageDuration)
        assertEquals(MINUTES.toSeconds(10), SocialTracking.usageTimeLeftSecs)
        assertFalse(SocialTracking.hasOverlayStarted)
        assertEquals(50, SocialTracking.remainingSteps)
        assertEquals(true, SocialTracking.showWalkButton)
        SocialTracking.resetTimeLimit()
        assertEquals(MINUTES.toSeconds(30), SocialTracking.usageTimeLeftSecs)
    }

    @Test
    fun usageSumsEveryAppOfTheCategory() {
        VideoTracking.reset()
        VideoTracking["com.netflix.mediaclient"]!!.usageDuration = SECONDS.toMillis(30)
        VideoTracking["com.hulu.plus"]!!.usageDuration = SECONDS.toMillis(45)
        // 30 s + 45 s = 75 s, given in milliseconds.
        assertEquals(SECONDS.toMillis(75), VideoTracking.getUsageDuration())
    }

    @Test
    fun getCategoryMatchesExactNamesInSocialVideoGamesOrder() {
        assertSame(VideoTracking, getCategory("com.google.android.youtube"))
        assertSame(GamesTracking, getCategory("com.roblox.client"))
        // The match is case-sensitive, and a null package gives no category.
        assertNull(getCategory("com.google.android.YouTube"))
        assertNull(getCategory(null))
        // Instagram is added to Games as well, so Social, which is searched first, must still win.
        GamesTracking.apps += AppTrackingInfo("com.instagram.android")
        try {
            assertSame(SocialTracking, getCategory("com.instagram.android"))
        } finally {
            // Removes the entry added above, so later tests see the usual Games list.
            GamesTracking.apps.removeAt(GamesTracking.apps.lastIndex)
        }
    }

    @Test
    fun appUsageInfoSortsByTimeAlone() {
        val a = AppUsageInfo("a", "A", null, 5)
        val b = AppUsageInfo("b", "B", null, 1)
        val c = AppUsageInfo("c", "C", null, 5)
        // b (1) comes first; a and c tie at 5 and keep their order, because sorted() is stable.
        assertEquals(listOf(b, a, c), listOf(a, b, c).sorted())
        assertEquals(0, a.compareTo(c))
    }
}
