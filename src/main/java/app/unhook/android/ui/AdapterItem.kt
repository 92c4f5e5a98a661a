/*
 * Pairs an installed app's ApplicationInfo with its usage tracking for one row.
 */
package app.unhook.android.ui

import android.content.pm.ApplicationInfo

import app.unhook.android.model.AppTrackingInfo

internal data class AdapterItem(val appInfo: ApplicationInfo, val trackingInfo: AppTrackingInfo)
