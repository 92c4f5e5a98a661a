/*
 * Feeds the onboarding pager by calling the factory at each position. The page count is the size
 * of the factory list.
 */
package app.unhook.android.ui.onboarding

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

internal class PagerAdapter(fm: FragmentManager,
                            val context: Context,
                            val pageFactoryList: List<() -> Fragment>): FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        // Each call builds a new fragment instance.
        return pageFactoryList[position]()
    }

    override fun getCount(): Int = pageFactoryList.count()

}
