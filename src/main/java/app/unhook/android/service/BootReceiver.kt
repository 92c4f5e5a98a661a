/*
 * Starts the tracker service once the device finishes booting; it logs and ignores other actions
 * and a null context.
 */
package app.unhook.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import timber.log.Timber

class BootReceiver : BroadcastReceiver() {
	override fun onReceive(context: Context?, intent: Intent?) {
		Timber.i("received broadcast")
		if (Intent.ACTION_BOOT_COMPLETED == intent?.action && context != null) {
			startTrackerService(context)
		}
	}
}
