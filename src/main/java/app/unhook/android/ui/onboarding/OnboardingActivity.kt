/*
 * Runs onboarding as a pager of pages built from factory lambdas and moves forward when a page
 * reports its action done. Each page calls onActionPerformed through its callback, and the
 * activity then shows the next page or finishes on the last one.
 */
package app.unhook.android.ui.onboarding

import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import app.unhook.android.R
import app.unhook.android.ui.widget.SwipelessViewPager

class OnboardingActivity : AppCompatActivity(),
                           BaseOnboardingFragment.ActionCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        val pager = findViewById<SwipelessViewPager>(R.id.pager)!!
        val adapter =
                PagerAdapter(supportFragmentManager,
                             this,
                             mutableListOf(
                                     {WelcomeOnboardingFragment.create()},
                                     {UsageOnboardingFragment.create()}
                             ).apply {
                                 // The overlay page is added only on Android M and above, so there
                                 // are four pages there and three below it.
                                 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                     this += {OverlayOnboardingFragment.create()}
                                 }
                                 this += {GoogleFitOnboardingFragment.create()}
                             })
        pager.adapter = adapter
    }

    override fun onActionPerformed() {
        val pager = findViewById<SwipelessViewPager>(R.id.pager)!!
        // The last index is count - 1. With four pages, currentItem 3 finishes the activity, and
        // any lower index moves forward by one.
        if (pager.currentItem == pager.adapter!!.count - 1) {
            finish()
        } else {
            pager.currentItem = pager.currentItem + 1
        }
    }

}
