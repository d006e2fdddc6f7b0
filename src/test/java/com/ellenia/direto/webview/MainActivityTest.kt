/*
 * Checks MainActivity's start and FirebaseGateway's push handling on Robolectric, with
 * AppSettings.URL pointed at a fresh BackendStub in each test. The start test lets the main looper
 * run the token callbacks, then reads two recorded POSTs in whatever order they arrive. The other
 * tests call TokenCompleteListener and FirebaseGateway directly and check preferences, recorded
 * calls, or FirebaseMessaging's in-memory topics.
 */
package com.ellenia.direto.webview

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.direto.webview.config.AppSettings
import com.ellenia.direto.webview.gateway.FirebaseGateway
import com.ellenia.direto.webview.gateway.TokenCompleteListener
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start: MainActivity launched as Android launches it, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val backend = BackendStub()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        AppSettings.URL = backend.url
    }

    @After
    fun tearDown() = backend.stop()

    @Test
    fun startFetchesTheTokenAndTracksTheTappedPush() {
        // Written to the file directly and committed before launch, since AppPreferences.prefs is
        // only set in onCreate; the refresh body must carry this access token.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("shop_access_token", "shop-1").commit()
        // The extras a tapped push carries; the test expects them back as the track_push_open form
        // body.
        val push = Intent(app, MainActivity::class.java).putExtra("campaign", "summer").putExtra("id", "42")

        // setup() drives create, start and resume, so onCreate and its gateway calls run here.
        Robolectric.buildActivity(MainActivity::class.java, push).setup()
        // Runs the queued task callbacks that save the push token and post the refresh.
        shadowOf(Looper.getMainLooper()).idle()

        val pushToken = FirebaseMessaging.getInstance().token.result
        assertEquals(pushToken, AppPreferences.getString("pushToken"))
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("other"))
        // The two POSTs can arrive in either order, so they are keyed by path; getValue fails if
        // either is missing.
        val calls = listOf(backend.next()!!, backend.next()!!).associateBy { it.path }
        // Compared as a set, because the order of the form parameters is not fixed.
        assertEquals(setOf("campaign=summer", "id=42"), calls.getValue("/track_push_open").body.split('&').toSet())
        val refresh = calls.getValue("/refresh_device_token").body
        // The body is passed as the failure message so a mismatch shows what was sent.
        assertTrue(refresh, """"accessToken":"shop-1"""" in refresh && """"pushToken":"$pushToken"""" in refresh)
    }

    @Test
    fun failedTokenTasksKeepTheSavedValues() {
        // Launched first so prefs is set; otherwise the setString calls below would be dropped.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        AppPreferences.setString("pushToken", "saved")
        AppPreferences.setString("device_id", "saved-id")
        // Tasks.forException gives an already failed task, so each listener runs at once on this
        // thread.
        TokenCompleteListener.pushTokenListener.onComplete(Tasks.forException(Exception("offline")))
        TokenCompleteListener.deviceIdListener.onComplete(Tasks.forException(Exception("offline")))
        assertEquals("saved", AppPreferences.getString("pushToken"))
        assertEquals("saved-id", AppPreferences.getString("device_id"))
    }

    @Test
    fun pushWithoutCampaignIsNotTracked() {
        FirebaseGateway.onPushOpened(Intent().putExtra("campaign", "").putExtra("id", "1"))
        FirebaseGateway.onPushOpened(Intent().putExtra("id", "2"))
        // Waits up to 2 seconds; null means that neither intent, one with an empty campaign and
        // one without any, produced a request.
        assertNull(backend.next(2))
    }

    @Test
    fun subscribeToTopicReachesFirebaseMessaging() {
        FirebaseGateway.subscribeToTopic("promotions")
        assertTrue("promotions" in FirebaseMessaging.getInstance().topics)
    }
}
