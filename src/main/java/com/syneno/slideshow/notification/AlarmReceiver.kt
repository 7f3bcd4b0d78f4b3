/*
 * Turns a broadcast carrying a text extra into a long toast and a high-importance notification
 * whose tap reopens MainActivity. onReceive drives the flow: it builds the tap PendingIntent,
 * makes sure the notification channel exists, then takes a builder from notificationBuilder and
 * posts it. The channel id field links the channel and the builder, so both must keep the same
 * value.
 */
package com.syneno.slideshow.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.syneno.slideshow.R
import com.syneno.slideshow.activity.MainActivity

class AlarmReceiver : BroadcastReceiver() {
    /**
     * Shared by createNotificationChannel and notificationBuilder; on Android O and later a
     * notification posted to an id with no matching channel is not shown.
     */
    private val CHANNEL_ID = "12345"

    override fun onReceive(context: Context, intent: Intent) {
        // The string literal is the receiver of equals, so a null action simply fails to match;
        // every other action falls through and nothing happens.
        when {
            "FOO_ACTION".equals(intent.getAction()) -> {
                // Null when the extra is missing, and that null is passed on as is to both the
                // toast and the notification text.
                val message = intent.getStringExtra("KEY_FOO_STRING")
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()

                val intents = Intent(context, MainActivity::class.java)
                // CLEAR_TOP finishes any activities above an existing MainActivity in its task
                // instead of stacking a new copy on top of them.
                intents.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                val pendingIntent: PendingIntent =
                    PendingIntent.getActivity(context, 0, intents, PendingIntent.FLAG_IMMUTABLE)

                // Runs on every broadcast; creating a channel whose id already exists does not add
                // a second one.
                createNotificationChannel(context)
                val notificationManager = NotificationManagerCompat.from(context)
                val notification = notificationBuilder(context, message)
                notification.setContentIntent(pendingIntent)
                // The fixed id 123 means each new broadcast replaces the previous notification
                // instead of adding another.
                notificationManager.notify(123, notification.build())
            }
        }
    }

    private fun createNotificationChannel(context: Context) {
        // Channels exist only from API 26; on older versions the builder's priority setting is
        // used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "nam"
            val descriptionText = "bac"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
            }
            val notificationManager: NotificationManager =
                context.getSystemService(NotificationManager::class.java)

            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun notificationBuilder(context: Context, message: String?): NotificationCompat.Builder {
        // Auto-cancel is off, so tapping opens MainActivity but leaves the notification in place;
        // BigTextStyle lets a long message expand past one line.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(message)
            .setAutoCancel(false)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
    }
}
