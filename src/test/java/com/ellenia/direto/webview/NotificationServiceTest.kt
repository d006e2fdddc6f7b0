/*
 * Feeds RemoteMessage data maps to a NotificationService created by Robolectric and inspects what
 * the shadow NotificationManager recorded. The tests pin down the title and body rules, the small
 * icon chosen for each order status, the channel and the immutable content intent. They also check
 * how onNewToken saves the token and posts a refresh to BackendStub.
 */
package com.ellenia.direto.webview

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.direto.webview.config.AppSettings
import com.ellenia.direto.webview.service.NotificationService
import com.ellenia.fornodaVila.R
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationServiceTest {

    private val backend = BackendStub()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test instance for each test, so every test gets a freshly created
     * service.
     */
    private val service = Robolectric.buildService(NotificationService::class.java).create().get()
    /**
     * A getter, so each read returns the notifications posted up to that moment.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun setUp() {
        AppSettings.URL = backend.url
        // Cleared so the service must open the "settings" preferences itself; the token test reads
        // its result back from that file.
        AppPreferences.prefs = null
    }

    @After
    fun tearDown() = backend.stop()

    private fun receive(vararg data: Pair<String, String>): Notification? {
        // mapOf keeps the last value for a repeated key.
        service.onMessageReceived(RemoteMessage(mapOf(*data)))
        // Null when no notification has been posted yet.
        return notifications.lastOrNull()
    }

    @Test
    fun campaignPushShowsOneNotification() {
        val shown = receive("type" to "campaign", "title" to "Summer", "body" to "Two for one")!!
        assertEquals(1, notifications.size)
        // "other" is the channel MainActivity creates.
        assertEquals("other", shown.channelId)
        assertEquals("Summer", shown.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals("Two for one", shown.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_store, shown.smallIcon.resId)
        // isImmutable holds only when the PendingIntent was made with FLAG_IMMUTABLE.
        assertTrue(shown.contentIntent.isImmutable)
    }

    @Test
    fun orderPushIconFollowsItsStatus() {
        // HIDDEN shares the rejected icon, while PREPARING gets the general notifications icon.
        mapOf(
            "REJECTED" to R.drawable.ic_order_rejected, "APPROVED" to R.drawable.ic_order_approved,
            "HIDDEN" to R.drawable.ic_order_rejected, "PREPARING" to R.drawable.ic_notifications,
        ).forEach { (status, icon) ->
            val shown = receive("type" to "order_changed", "order_status" to status, "title" to "Order", "body" to status)
            // The status is the assertion message, so a failure names the case.
            assertEquals(status, icon, shown!!.smallIcon.resId)
        }
    }

    @Test
    fun pushWithoutBodyOrOrderWithoutTitleShowsNothing() {
        // A campaign push without a body.
        receive("type" to "campaign", "title" to "Summer")
        // An order push without a title.
        receive("type" to "order_changed", "order_status" to "APPROVED", "body" to "Approved")
        assertEquals(0, notifications.size)
    }

    @Test
    fun newTokenIsSavedAndRefreshedAndAnEmptyOneIgnored() {
        val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
        prefs.edit().putString("shop_access_token", "shop-1").commit()

        service.onNewToken("push-2")
        // An empty token must not replace push-2.
        service.onNewToken("")
        // Runs the queued callbacks that post the refresh.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("push-2", prefs.getString("pushToken", null))
        val body = backend.next()!!.body
        // The deviceUuid sent must match the value kept under deviceUUID in the same preferences.
        assertTrue(body, """"pushToken":"push-2"""" in body && """"deviceUuid":"${prefs.getString("deviceUUID", null)}"""" in body)
    }
}
