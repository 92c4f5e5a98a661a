/*
 * Carries a package's name, label, optional icon and usage time, and orders entries by
 * durationMillis ascending, so a sort puts the least-used first and ties compare as equal.
 */
package app.unhook.android.model

import android.graphics.drawable.Drawable

data class AppUsageInfo(val packageName: CharSequence,
                        val appName: CharSequence,
                        val icon: Drawable?,
                        val durationMillis: Long) : Comparable<AppUsageInfo> {
    override fun compareTo(other: AppUsageInfo): Int =
            when {
                durationMillis < other.durationMillis -> -1
                durationMillis == other.durationMillis -> 0
                else -> 1
            }
}
