/*
 * Receives Firebase Cloud Messaging pushes and shows them as system notifications that open
 * MainActivity. Incoming data messages are routed by their type field: campaigns and unknown types
 * get a plain notification, and order updates get an icon chosen from the order status. When
 * Firebase issues a new token, it is saved to AppPreferences on the main thread and sent to the
 * backend with the same TokenRefreshBody fields that TokenCompleteListener uses.
 */
package com.ellenia.direto.webview.service

import android.app.Notification
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.ellenia.direto.webview.MainActivity
import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.direto.webview.gateway.DeliveryDiretoGateway
import com.ellenia.direto.webview.gateway.TokenRefreshBody
import com.ellenia.fornodaVila.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class NotificationService : FirebaseMessagingService() {

    companion object {
        /**
         * Saves the FCM token received from Firebase and refreshes the backend device-token record.
         */
        @JvmStatic
        fun persistToken(token: String, service: NotificationService) {
            // An empty token is ignored and overwrites nothing.
            if (token.isEmpty()) return
            // If nothing has set up the shared preferences yet, this opens the private "settings"
            // file before setString is called.
            if (AppPreferences.prefs == null) {
                AppPreferences.prefs = service.getSharedPreferences(
                    "settings", Context.MODE_PRIVATE,
                )
            }
            AppPreferences.setString("pushToken", token)
            // The backend call runs in a background coroutine and is skipped while
            // shop_access_token is empty. It sends the token argument directly, not a value read
            // back from preferences.
            GlobalScope.launch {
                AppPreferences.getString("shop_access_token")
                    .takeUnless { it.isNullOrEmpty() }
                    ?.let { shopToken ->
                        DeliveryDiretoGateway.refreshDeviceToken(
                            body = TokenRefreshBody(
                                accessToken = shopToken,
                                pushToken = token,
                                deviceUuid = DeliveryDiretoGateway.getUUID(),
                                platform = "ANDROID",
                            ),
                        )
                    }
            }
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {
            val data = remoteMessage.data
            // Messages with no data or no body produce no notification.
            if (data.isEmpty() || data["body"].isNullOrEmpty()) return

            // The type is matched case-insensitively; for example, "Order_Changed" becomes
            // "order_changed". A missing type becomes "" and falls to the else branch.
            when ((data["type"] ?: "").lowercase()) {
                "campaign" -> showNotification(
                    data["title"], data["body"],
                    buildCampaignPendingIntent(), null,
                )

                // Order status push
                "order_changed" -> showOrderNotification(data)

                // webview, dropoff and any other type open the app
                else -> showNotification(
                    data["title"], data["body"],
                    createContentIntent(), null,
                )
            }
        } catch (e: Exception) {
            // Any failure while building or posting is logged and swallowed, so one bad message
            // does not crash the service.
            Log.e("NotificationService", "Push message not shown", e)
        }
    }

    /**
     * A null icon falls back to ic_store. The "other" channel id is passed to the builder as
     * given.
     */
    fun showNotification(title: String?, body: String?, intent: PendingIntent, icon: Int?) {
        val builder = NotificationCompat.Builder(this, "other").apply {
            setSmallIcon(icon ?: R.drawable.ic_store)
            setContentTitle(title)
            setContentText(body)
            setStyle(NotificationCompat.BigTextStyle().bigText(body))
            setColor(ContextCompat.getColor(this@NotificationService, R.color.colorPrimary))
            setContentIntent(intent)
            setAutoCancel(true)
            setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
        }

        val manager = NotificationManagerCompat.from(this)
        // Every notification uses id 0, so a new push replaces the one already shown.
        manager.notify(0, builder.build())
    }

    fun createContentIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java)
        val stackBuilder = TaskStackBuilder.create(this).apply {
            addParentStack(MainActivity::class.java)
            addNextIntent(intent)
        }
        // FLAG_IMMUTABLE is added only on API 23 and later. FLAG_UPDATE_CURRENT refreshes the
        // extras of an existing PendingIntent with request code 0.
        val flag = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
        // The builder result is asserted non-null here.
        return stackBuilder.getPendingIntent(0, flag)!!
    }

    // Opens the app's main screen.
    private fun buildCampaignPendingIntent(): PendingIntent {
        // This builds the same back stack, request code and flags as createContentIntent.
        val intent = Intent(this, MainActivity::class.java)
        val stackBuilder = TaskStackBuilder.create(this).apply {
            addParentStack(MainActivity::class.java)
            addNextIntent(intent)
        }
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0))
    }

    fun showOrderNotification(data: Map<String, String>) {
        val status = data["order_status"]
        val title  = data["title"]
        val body   = data["body"]

        // HIDDEN shares the rejected icon. Any other or missing status, for example "PREPARING",
        // gets ic_notifications.
        val icon = when (status) {
            "REJECTED" -> R.drawable.ic_order_rejected
            "APPROVED" -> R.drawable.ic_order_approved
            "HIDDEN"   -> R.drawable.ic_order_rejected  // same negative icon
            else       -> R.drawable.ic_notifications
        }

        // Body was already checked in onMessageReceived, so in practice a missing or empty title
        // is what drops an order notification.
        if (title.isNullOrEmpty() || body.isNullOrEmpty()) return
        showNotification(title, body, createContentIntent(), icon)
    }

    /**
     * persistToken runs later, when the main looper handles the posted task, not inside this
     * callback.
     */
    override fun onNewToken(token: String) {
        // The token is persisted on the main thread.
        Handler(mainLooper).post { persistToken(token, this) }
    }
}
