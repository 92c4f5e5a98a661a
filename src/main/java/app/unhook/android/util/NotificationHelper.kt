/*
 * Wraps a Context to post notifications on a single low-importance channel. Constructing it
 * creates that channel on Android O and newer if it is missing. Callers start from
 * primaryChannelNotification, add content, then pass the builder to notify, which builds and posts
 * it under the given id; cancel removes it by that same id.
 */
package app.unhook.android.util

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import app.unhook.android.R

private const val PRIMARY_CHANNEL = "default"

class NotificationHelper(ctx: Context) : ContextWrapper(ctx) {
    /**
     * Lazy, so the service is looked up once, on first use.
     */
    private val manager: NotificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    init {
        // Channels exist only from O, and the check skips creating the channel again on each
        // construction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !hasChannel(PRIMARY_CHANNEL))
            createChannels()
    }

    val primaryChannelNotification: NotificationCompat.Builder get() {
        return NotificationCompat.Builder(applicationContext, PRIMARY_CHANNEL)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
    }

    @TargetApi(Build.VERSION_CODES.O)
    fun hasChannel(channelId: String): Boolean {
        return manager.getNotificationChannel(channelId) != null
    }

    @TargetApi(Build.VERSION_CODES.O)
    fun createChannels() {
        manager.createNotificationChannel(
                NotificationChannel(PRIMARY_CHANNEL, getString(R.string.notif_channel_default), NotificationManager.IMPORTANCE_LOW)
                        .apply {
                            enableLights(false)
                            // Private visibility hides the content on a secure lock screen.
                            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                        }
        )
    }

    fun notify(id: Int, notification: NotificationCompat.Builder) {
        manager.notify(id, notification.build())
    }

    fun cancel(id: Int) {
        manager.cancel(id)
    }
}
