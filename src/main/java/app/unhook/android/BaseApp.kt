package app.unhook.android

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import app.unhook.android.service.AlarmReceiver
import app.unhook.android.util.startOfDayMillis

import timber.log.Timber

/**
 * Plants the Timber tree that every class logs through and sets the daily alarm on which
 * AlarmReceiver resets every category's time limit, from the next midnight on.
 */
open class BaseApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
        (getSystemService(Context.ALARM_SERVICE) as AlarmManager).setInexactRepeating(AlarmManager.RTC,
                startOfDayMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY,
                PendingIntent.getBroadcast(this, 0, Intent(this, AlarmReceiver::class.java), 0))
    }
}
