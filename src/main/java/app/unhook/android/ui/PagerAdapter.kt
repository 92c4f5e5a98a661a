/*
 * Maps each position in categories to a CategoryFragment page, a localized title and a colour, and
 * builds the coloured text views that MainActivity installs as custom tabs. getTabColor feeds both
 * the tab view text and MainActivity's tab indicator, so the two always show the same category
 * colour.
 */
package app.unhook.android.ui

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.widget.TextView

import app.unhook.android.R
import app.unhook.android.model.GamesTracking
import app.unhook.android.model.SocialTracking
import app.unhook.android.model.VideoTracking
import app.unhook.android.model.categories
import app.unhook.android.util.layoutInflater

internal class PagerAdapter(fm: FragmentManager, val context: Context) :
		FragmentPagerAdapter(fm) {
	/**
	 * Page positions are indexes into categories, so tabs follow its order.
	 */
	override fun getItem(position: Int): Fragment = CategoryFragment.newInstance(position)

	override fun getPageTitle(position: Int): CharSequence? =
			context.getString(
					when (categories[position]) {
						SocialTracking -> R.string.social
						VideoTracking -> R.string.video
						GamesTracking -> R.string.games
					}
			)

	override fun getCount(): Int = categories.size

	/**
	 * Any category other than social or video gets the games colour, through the else branch.
	 */
	fun getTabColor(position: Int) = when(categories[position]) {
		SocialTracking -> ContextCompat.getColor(context, R.color.social)
		VideoTracking -> ContextCompat.getColor(context, R.color.video)
		else -> ContextCompat.getColor(context, R.color.games)
	}

	@SuppressLint("InflateParams") // a null parent is acceptable in our case
	fun getTabView(position: Int) =
		(context.layoutInflater.inflate(R.layout.tab_item, null) as TextView)
			.apply {
				val tabColor = getTabColor(position)
				setTextColor(tabColor)
			}
}
