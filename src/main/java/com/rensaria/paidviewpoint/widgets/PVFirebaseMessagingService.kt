/*
 * Handles push messaging for the app. A new token is saved in shared preferences and registered
 * with the server. Each received message is reported to the server and, if it carries a
 * notification payload, shown as a notification whose tap opens LoadActivity on a server URL.
 * setToken and getToken share one preference key built from the notification channel string, and
 * showNotification creates that same channel before posting. Every notification reuses one id and
 * one PendingIntent request code, so only the latest message stays visible and tappable.
 */
package com.rensaria.paidviewpoint.widgets

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.rensaria.paidviewpoint.Constants
import com.rensaria.paidviewpoint.PaidViewpoint
import com.rensaria.paidviewpoint.R
import com.rensaria.paidviewpoint.activities.LoadActivity

/**
 * Receives FCM tokens and messages; every message with a notification payload becomes a
 * notification that reopens LoadActivity at a server path.
 */
class PVFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        Log.d("[FIREBASE@Service]", token)
        // The token is stored before the server call, so the local copy is kept whatever happens
        // to the request.
        setToken(token)
        // The token is sent as the single body field "token" so the server can address pushes to
        // this install.
        PaidViewpoint.post(PaidViewpoint.server + "/settings/push_subscriptions", hashMapOf("token" to token))
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Reports receipt before parsing, so a message without a notification payload is still
        // counted, and then shows nothing.
        PaidViewpoint.post(PaidViewpoint.server + "/events/webpush_received", HashMap())
        val notification = message.notification ?: return

        // The target is the server base joined with the payload's link, so the link is used as a
        // path on that server.
        var intent = Intent(this, LoadActivity::class.java)
        // If LoadActivity is already in the task, the activities above it are finished, so a tap
        // does not stack another copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.data = Uri.parse(PaidViewpoint.server + notification.link)
        Log.d("[FIREBASE@Service]", intent.data.toString())

        // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each message
        // replaces the previous target link.
        var contentIntent = PendingIntent.getActivity(
            PaidViewpoint.context(), Constants.FIREBS_NOTIFICATION_CODE, intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        showNotification(notification.title.toString(), notification.body.toString(), contentIntent)
    }

    companion object {
        fun setToken(token: String) {
            // The channel string doubles as the preference key prefix; if it were pv, the key
            // would be pv_token.
            val CHANNEL_ID = PaidViewpoint.instance!!.getString(R.string.notifications_channel)
            val prefs = PaidViewpoint.context().getSharedPreferences("PAIDVIEWPOINT", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            // Removing and then putting in the same editor still ends with the new value stored,
            // because the later put wins.
            editor.remove(CHANNEL_ID + "_" + "token")
            editor.putString(CHANNEL_ID + "_" + "token", token)
            editor.apply()
        }

        fun getToken(): String {
            val CHANNEL_ID = PaidViewpoint.instance!!.getString(R.string.notifications_channel)
            val prefs = PaidViewpoint.context().getSharedPreferences("PAIDVIEWPOINT", Context.MODE_PRIVATE)
            // A non-null default is passed, so the !! cannot throw when no token has been saved
            // yet.
            return prefs.getString(CHANNEL_ID + "_" + "token", "")!!
        }

        /**
         * Uses the same notification id always, so a new notification replaces the one still showing
         * rather than stacking.
         */
        fun showNotification(title: String, message: String, pendingIntent: PendingIntent) {
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            //Building Channel
            val CHANNEL_ID = PaidViewpoint.instance!!.getString(R.string.notifications_channel)
            // Channels exist only from Android O. Creating a channel whose id already exists
            // leaves its sound, lights and vibration as first set, so edits here do not reach
            // devices that already have the channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    "PV NOTIFICATION",
                    NotificationManager.IMPORTANCE_HIGH
                )

                val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()

                channel.description = "Paidviewpoint Application Notifications Channel"
                channel.enableLights(true)
                channel.setSound(defaultSoundUri, audioAttributes)
                channel.lightColor = Color.RED
                // The pattern starts at once, then vibrates for 1000 ms, pauses for 500 ms and
                // vibrates for 1000 ms more.
                channel.vibrationPattern = longArrayOf(0, 1000, 500, 1000)
                channel.enableVibration(true)
                PaidViewpoint.notificationManager().createNotificationChannel(channel)
            }

            // Below Android O, the builder's sound and defaults decide how the alert behaves. From
            // O on, the channel settings above do.
            val mBuilder = NotificationCompat.Builder(PaidViewpoint.context(), CHANNEL_ID)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setColor(ContextCompat.getColor(PaidViewpoint.context(), R.color.colorAccent))
                .setContentTitle(title)
                .setContentText(message)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_launcher_background)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)

            PaidViewpoint.notificationManager().notify(Constants.FIREBS_NOTIFICATION_CODE, mBuilder.build())
        }
    }


//------ SetBadgeCount
    private fun setBadge(count: Int?) {
        // The count is broadcast with the package and launcher activity class, so a launcher that
        // handles this action can tell which icon to badge.
        val launcherClassName = PaidViewpoint.getLauncherClassName()

        val intent = Intent("android.intent.action.BADGE_COUNT_UPDATE")
        intent.putExtra("badge_count", count)
        intent.putExtra("badge_count_package_name", PaidViewpoint.context().getPackageName())
        intent.putExtra("badge_count_class_name", launcherClassName)
        PaidViewpoint.context().sendBroadcast(intent)
    }
}
