/*
 * Walks OnboardingActivity's four pages in order: Welcome, usage access, drawing over apps and
 * Google Fit. Each page after the first opens a screen for a result. Once that result returns, the
 * page moves on only if the permission is really held; otherwise it shows a toast and stays where
 * it is. The test first denies each permission, then grants it and answers again. The activity
 * finishes after the last page.
 */
package app.unhook.android.ui.onboarding

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView

import app.unhook.android.R
import app.unhook.android.signIn
import app.unhook.android.setUsageAccess
import app.unhook.android.signOut
import app.unhook.android.ui.widget.SwipelessViewPager
import app.unhook.android.waitUntil

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OnboardingActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity.
     */
    private val activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
    private val pager = activity.findViewById<SwipelessViewPager>(R.id.pager)!!

    /**
     * FragmentPagerAdapter tags each page fragment with the pager id and position, which finds the
     * page now shown.
     */
    private fun page(): View =
            activity.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.pager}:${pager.currentItem}")!!.view!!

    private fun text(id: Int) = page().findViewById<TextView>(id)!!

    /** Taps the page's button and answers the screen that it opens with [result]. */
    private fun answer(result: Int = Activity.RESULT_OK, data: Intent? = null): Intent {
        text(R.id.ctaButton).performClick()
        // The button's work may start the activity later, so the test waits before popping it.
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(request, result, data)
        return request
    }

    private fun assertDeniedOn(page: Int, toasts: Int) {
        // toasts is the running total, so a new toast must appear for each denial while the page
        // stays put.
        waitUntil { ShadowToast.shownToastCount() == toasts }
        assertEquals("The permission must be granted to go on.", ShadowToast.getTextOfLatestToast())
        assertEquals(page, pager.currentItem)
    }

    @Test
    fun eachPageAdvancesOnlyOnceItsPermissionIsHeld() {
        signOut()
        // With neither an account nor usage access, every page first takes its denial path.
        setUsageAccess(false)
        assertEquals("Welcome", text(R.id.titleView).text.toString())
        val legal = text(R.id.legalView)
        assertEquals(View.VISIBLE, legal.visibility)
        // The legal text carries exactly one link, and LinkMovementMethod makes it tappable.
        assertEquals(1, (legal.text as Spanned).getSpans(0, legal.text.length, URLSpan::class.java).size)
        assertTrue(legal.movementMethod is LinkMovementMethod)
        text(R.id.ctaButton).performClick()
        // Welcome needs no permission and advances at once.
        assertEquals(1, pager.currentItem)

        assertEquals("Usage access", text(R.id.titleView).text.toString())
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, answer().action)
        // RESULT_OK from the settings screen is not enough, because usage access is still off.
        assertDeniedOn(1, 1)
        setUsageAccess(true)
        answer()
        assertEquals(2, pager.currentItem)

        assertEquals("Draw over other apps", text(R.id.titleView).text.toString())
        // The overlay settings screen is opened for this package; Robolectric's default leaves
        // overlay drawing off, so the first answer is denied.
        assertEquals("package:app.unhook.android", answer().dataString)
        assertDeniedOn(2, 2)
        ShadowSettings.setCanDrawOverlays(true)
        answer()
        assertEquals(3, pager.currentItem)

        assertEquals("Link Google Fit", text(R.id.titleView).text.toString())
        // A cancelled sign-in leaves no account, so Google Fit is denied.
        answer(Activity.RESULT_CANCELED, Intent())
        assertDeniedOn(3, 3)
        val account = signIn()
        // The account comes back in the extra that Google's sign-in result carries, and this last
        // page then finishes the activity.
        answer(data = Intent().putExtra("googleSignInAccount", account))
        waitUntil { activity.isFinishing }
    }
}
