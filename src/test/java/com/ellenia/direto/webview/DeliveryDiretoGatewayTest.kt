/*
 * Tests DeliveryDiretoGateway against a BackendStub on a free local port, pointing AppSettings.URL
 * at a fresh server in each test. Each test checks either the Result a gateway flow emits or a
 * request the server recorded. GET replies come from the brands and stores maps, auth_cookie
 * answers only a non-empty jwt, and every other request is queued for next().
 */
package com.ellenia.direto.webview

import android.content.Context
import android.os.Looper
import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.direto.webview.config.AppSettings
import com.ellenia.direto.webview.gateway.DeliveryDiretoGateway
import com.ellenia.direto.webview.gateway.TokenRefreshBody
import com.google.firebase.installations.FirebaseInstallations
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The gateway loads once a JVM, so the device id test, which loads it, runs first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class DeliveryDiretoGatewayTest {

    private val backend = BackendStub()

    @Before
    fun setUp() {
        // Opened before each test so the token and device_id the gateway reads and writes go to
        // Robolectric's preferences.
        AppPreferences.prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
        // Each BackendStub binds a new port, because port 0 lets the system choose, so the URL is
        // repointed for every test.
        AppSettings.URL = backend.url
    }

    @After
    fun tearDown() = backend.stop()

    @Test
    fun deviceIdIsSavedOnLoadAndSentWithRegisterPushToken() = runBlocking {
        AppPreferences.setString("token", "user-1")
        // The first call loads the gateway, which asks for the installation id.
        DeliveryDiretoGateway.registerPushToken("vila", 7, "push-1")
        // Lets main-looper callbacks from the first call run, so the installation id is stored as
        // device_id before the second call sends it.
        shadowOf(Looper.getMainLooper()).idle()
        DeliveryDiretoGateway.registerPushToken("vila", 7, "push-1")

        val installationId = FirebaseInstallations.getInstance().id.result
        assertEquals(installationId, AppPreferences.getString("device_id"))
        // Skips the first recorded call; only the second, made after the looper ran, is checked
        // for the id header.
        backend.next()
        val call = backend.next()!!
        assertEquals("/vila/register_push_token", call.path)
        // rawQuery keeps the parameters undecoded and in sent order: store_id first, then token.
        assertEquals("store_id=7&token=push-1", call.query)
        // The recorded map always has all three keys, with null for any header not sent, so this
        // equality also proves none was missing.
        assertEquals(mapOf("X-User-Token" to "user-1", "X-Android-Id" to installationId, "X-App-Version" to "2.19.15"), call.headers)
    }

    @Test
    fun getAuthCookieGivesTheSessionCookieOrAFailure() = runBlocking {
        // A non-empty jwt field gets a Set-Cookie of session= plus a random UUID, so only the
        // prefix can be checked.
        assertTrue(DeliveryDiretoGateway.getAuthCookie("jwt-1").first().getOrThrow().startsWith("session="))
        // An empty jwt gets status 401 and no cookie, and the flow must report that as a failed
        // Result.
        assertTrue(DeliveryDiretoGateway.getAuthCookie("").first().isFailure)
    }

    @Test
    fun getBrandInfoDecodesOrGivesAFailure() = runBlocking {
        // The extra logo key checks that decoding tolerates fields BrandResponse lacks.
        backend.brands["vila"] = """{"name":"Forno da Vila","logo":"vila.png"}"""
        assertEquals("Forno da Vila", DeliveryDiretoGateway.getBrandInfo("vila").first().getOrThrow().name)
        // No entry exists for "other", so the server answers 404.
        assertTrue(DeliveryDiretoGateway.getBrandInfo("other").first().isFailure)
    }

    @Test
    fun getStoreInfoDecodesOrGivesAFailure() = runBlocking {
        // Stores are keyed "brand/storeId", which is the path between the leading slash and
        // /basic-info.
        backend.stores["vila/3"] = """{"id":3,"name":"Centro","open":true}"""
        assertEquals(3L, DeliveryDiretoGateway.getStoreInfo("vila", "3").first().getOrThrow().id)
        // Store 4 has no entry, so the reply is a 404.
        assertTrue(DeliveryDiretoGateway.getStoreInfo("vila", "4").first().isFailure)
    }

    @Test
    fun refreshDeviceTokenPostsTheBodyAsJson() = runBlocking {
        DeliveryDiretoGateway.refreshDeviceToken(TokenRefreshBody("shop-1", "uuid-1", "ANDROID", "push-1"))
        val call = backend.next()!!
        assertEquals("/refresh_device_token", call.path)
        // Exact string: field order follows TokenRefreshBody's declaration, with no whitespace
        // added.
        assertEquals("""{"accessToken":"shop-1","deviceUuid":"uuid-1","platform":"ANDROID","pushToken":"push-1"}""", call.body)
    }
}
