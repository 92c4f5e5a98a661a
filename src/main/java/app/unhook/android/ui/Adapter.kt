/*
 * Feeds a RecyclerView for one category. Position 0 is a header with the category's remaining
 * minutes, and each later position is an installed app of that category with its tracked usage.
 * refreshData resolves the category's packages through PackageManager, keeps only installed ones
 * and replaces the list; onBindViewHolder then binds items[position - 1] for rows. The header's
 * clock background is fixed per category when its holder is created, while its texts are set on
 * every bind.
 */
package app.unhook.android.ui

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import app.unhook.android.R
import app.unhook.android.model.CategoryTracking
import app.unhook.android.model.GamesTracking
import app.unhook.android.model.SocialTracking
import app.unhook.android.model.VideoTracking
import app.unhook.android.util.inflate

import java.util.concurrent.TimeUnit

import kotlin.math.ceil

import kotlinx.android.extensions.LayoutContainer

internal class Adapter(
		val category: CategoryTracking
) : RecyclerView.Adapter<Adapter.ViewHolder>() {
	/**
	 * Holds only the app rows and not the header, hence the +1 in getItemCount and the -1 when
	 * binding.
	 */
	private val items = ArrayList<AdapterItem>()

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
		when (viewType) {
			VIEW_TYPE_HEADER -> ViewHolder.HeaderViewHolder(
					parent.inflate(R.layout.list_header_category), category)
			else -> ViewHolder.ItemViewHolder(
					parent.inflate(R.layout.list_item_app))
		}

	internal fun refreshData(packageManager: PackageManager) {
		// apps that are no longer installed are skipped
		val items = category.apps.mapNotNull {
			try {
				packageManager.getApplicationInfo(it.packageName.toString(), 0)
			} catch (e: PackageManager.NameNotFoundException) {
				null
			}?.let { info ->
				AdapterItem(info, it)
			}
		}
		// Replaces the whole list and redraws every row, header included, so the header's minutes
		// are refreshed too.
		setItems(items)
	}

	private fun setItems(items: List<AdapterItem>) {
		this.items.clear()
		this.items.addAll(items)
		notifyDataSetChanged()
	}

	/**
	 * Always at least 1, the header, even when the category has no installed apps.
	 */
	override fun getItemCount(): Int = items.size + 1

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		if (position == 0) {
			bindHeaderViewHolder(holder as ViewHolder.HeaderViewHolder)
		} else {
			bindItemViewHolder(holder as ViewHolder.ItemViewHolder, items[position - 1])
		}
	}

	private fun bindHeaderViewHolder(holder: ViewHolder.HeaderViewHolder) {
		// Rounds up, so 61 seconds left shows as 2 minutes, and 0 seconds shows as 0.
		val minutesLeft = ceil(category.usageTimeLeftSecs / 60f).toInt()
		val minutesLeftString =
			holder.resources.getQuantityString(R.plurals.mins, minutesLeft, minutesLeft)
		// The app-usage heading is shown only when at least one app row follows.
		holder.bind(minutesLeftString, itemCount > 1)
	}

	private fun bindItemViewHolder(holder: ViewHolder.ItemViewHolder, item: AdapterItem) {
		// Truncates, so 119 999 ms of usage shows as 1 minute.
		val minutes = TimeUnit.MILLISECONDS.toMinutes(item.trackingInfo.usageDuration).toInt()
		val iconDrawable = holder.context.packageManager.getApplicationIcon(item.appInfo)
		val labelCharSequence = holder.context.packageManager.getApplicationLabel(item.appInfo)
		val minutesString = holder.resources.getQuantityString(R.plurals.mins, minutes, minutes)
		holder.bind(iconDrawable, labelCharSequence, minutesString)
	}

	/**
	 * Position 0 is always the header; every other position is an app row.
	 */
	override fun getItemViewType(position: Int): Int =
		when (position) {
			0 -> VIEW_TYPE_HEADER
			else -> VIEW_TYPE_ITEM
		}

	sealed class ViewHolder(
			override val containerView: View
	) : RecyclerView.ViewHolder(containerView), LayoutContainer {
		val context: Context
			get() = containerView.context
		val resources: Resources
			get() = context.resources

		class HeaderViewHolder(
				override val containerView: View,
				category: CategoryTracking
		) : ViewHolder(containerView) {
			init {
				val timeLeft = containerView.findViewById<TextView>(R.id.timeLeft)!!
				val bgDrawableRes = when (category) {
					SocialTracking -> R.drawable.ic_clock_social
					VideoTracking -> R.drawable.ic_clock_video
					GamesTracking -> R.drawable.ic_clock_gaming
				}
				timeLeft.setBackgroundResource(bgDrawableRes)
			}

			internal fun bind(timeLeftString: String, usageHeaderVisible: Boolean) {
				val timeLeft = containerView.findViewById<TextView>(R.id.timeLeft)!!
				timeLeft.text = timeLeftString
				val appUsageHeader = containerView.findViewById<TextView>(R.id.appUsageHeader)!!
				appUsageHeader.visibility = if (usageHeaderVisible) View.VISIBLE else View.GONE
			}
		}

		class ItemViewHolder(override val containerView: View) : ViewHolder(containerView) {
			internal fun bind(iconDrawable: Drawable?, appName: CharSequence, durationString: String) {
				iconDrawable?.let {
					val icon = containerView.findViewById<ImageView>(R.id.icon)!!
					icon.setImageDrawable(it)
				}
				val name = containerView.findViewById<TextView>(R.id.name)!!
				name.text = appName
				val duration = containerView.findViewById<TextView>(R.id.duration)!!
				duration.text = durationString
			}
		}
	}

	companion object {
		private const val VIEW_TYPE_HEADER = 1
		private const val VIEW_TYPE_ITEM = 2
	}
}
