/*
 * Creates the app's notification channel once, in the init block, so that later showNotification
 * calls can post on it. Each post uses the launcher icon and the given title and text.
 */
package com.example.melvn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

// Posts notifications on the app's own channel.
class NotificationHelper(private val context: Context) {
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Weather updates", NotificationManager.IMPORTANCE_DEFAULT))
    }

    fun showNotification(title: String, text: String) {
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .build()
        // The id is the current time in milliseconds, truncated to Int. Two posts in the same
        // millisecond share an id, so the second replaces the first.
        manager.notify(System.currentTimeMillis().toInt(), notification)
    }

    companion object {
        const val CHANNEL_ID = "melvn_weather"
    }
}
