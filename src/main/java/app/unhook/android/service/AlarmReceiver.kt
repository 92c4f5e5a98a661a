/*
 * Resets the time limit of every category in categories whenever a broadcast arrives, and logs the
 * reset first.
 */
package app.unhook.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import app.unhook.android.model.categories

import timber.log.Timber

class AlarmReceiver : BroadcastReceiver() {
	override fun onReceive(context: Context?, intent: Intent?) {
		Timber.i("resetting time limits to initial values")
		categories.forEach { it.resetTimeLimit() }
	}
}
