package app.jalmetra.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import androidx.core.app.NotificationCompat

import app.jalmetra.R

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject

/**
 * Builds and removes the notifications of the app's foreground services, all on one
 * low-importance channel so that a running download makes no sound.
 */
class NotificationHelper @Inject constructor(@ApplicationContext private val context: Context) {
    private val manager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Posts the ongoing notification [id] with [text] and returns it for the service's
     * startForeground; posting it here keeps it visible when startForeground is refused.
     */
    fun createServiceNotification(id: Int, text: String): Notification {
        // Creating an existing channel again changes nothing, so this is safe on every call.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW),
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_logo_color)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        manager.notify(id, notification)
        return notification
    }

    /** Removes notification [id]. */
    fun cancel(id: Int) {
        manager.cancel(id)
    }

    private companion object {
        const val CHANNEL_ID = "services"
    }
}
