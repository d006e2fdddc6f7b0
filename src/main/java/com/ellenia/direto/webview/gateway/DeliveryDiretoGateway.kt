/*
 * Sends the app's backend requests through one shared Ktor client and reads back store and brand
 * data. Every call except the two info lookups adds token, device-id, user-agent and version
 * headers through addHeaders. The push-token, device-token and push-open calls run inside
 * runCatching, so any failure is dropped silently and the response is never read. The cookie and
 * info calls return cold flows that each emit one Result. Loading the object starts the Firebase
 * installation-id request, and TokenCompleteListener receives the result.
 */
package com.ellenia.direto.webview.gateway

import android.os.Build

import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.direto.webview.config.AppSettings
import com.ellenia.direto.webview.response.BrandResponse
import com.ellenia.direto.webview.response.StoreResponse
import com.google.firebase.installations.FirebaseInstallations

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Parameters
import io.ktor.http.contentType
import io.ktor.http.setCookie

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.serialization.json.Json

import java.util.UUID

object DeliveryDiretoGateway {

    init {
        // Ask Firebase for the installation id as soon as the gateway is loaded
        FirebaseInstallations.getInstance().id.addOnCompleteListener(TokenCompleteListener.deviceIdListener)
    }

    /**
     * Unknown keys are ignored, so extra fields in a response do not cause a decoding failure.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val httpClient = HttpClient()

    /**
     * Both preference values are read on every request, so a token or device id saved later is
     * used by the next call.
     */
    private fun HttpRequestBuilder.addHeaders() {
        header("X-User-Token", AppPreferences.getString("token"))
        header("X-Android-Id", AppPreferences.getString("device_id"))
        header("User-Agent", "okhttp android-${Build.VERSION.RELEASE} com.ellenia.sampleStore-2.19.15")
        header("X-App-Version", "2.19.15")
    }

    suspend fun registerPushToken(brand: String, store: Long, token: String) {
        runCatching {
            httpClient.post("${AppSettings.URL}/$brand/register_push_token") {
                addHeaders()
                header("fresh", 1)
                parameter("store_id", store)
                parameter("token", token)
            }
        }
    }

    /**
     * The id sent with device token refreshes, made and stored as "deviceUUID" on first use.
     */
    fun getUUID(): String = AppPreferences.getString("deviceUUID").ifEmpty {
        UUID.randomUUID().toString().also { AppPreferences.setString("deviceUUID", it) }
    }

    suspend fun refreshDeviceToken(body: TokenRefreshBody) {
        runCatching {
            httpClient.post("${AppSettings.URL}/refresh_device_token") {
                addHeaders()
                contentType(ContentType.Application.Json)
                // The client has no serialization plugin installed, so the body is encoded to a
                // JSON string here and the content type is set by hand.
                setBody(json.encodeToString(TokenRefreshBody.serializer(), body))
            }
        }
    }

    suspend fun trackPushOpen(params: Map<String, String>) {
        runCatching {
            // submitForm posts the map as a URL-encoded form, with one field per entry.
            httpClient.submitForm("${AppSettings.URL}/track_push_open", Parameters.build {
                params.forEach {
                    append(it.key, it.value)
                }
            }) {
                addHeaders()
            }
        }
    }

    /**
     * The flow is cold, so each collection posts the JWT again and emits exactly one Result before
     * completing.
     */
    fun getAuthCookie(jwt: String): Flow<Result<String>> = channelFlow {
        send(authCookieBlock(jwt).invoke())
    }

    /**
     * Posts the JWT and gives the "name=value" of the cookie the backend sets, or a failure.
     */
    private fun authCookieBlock(jwt: String): suspend () -> Result<String> = {
        runCatching {
            httpClient.submitForm("${AppSettings.URL}/auth_cookie", Parameters.build { append("jwt", jwt) }) {
                addHeaders()
            }.setCookie().first().let { "${it.name}=${it.value}" }
        }
    }

    fun getBrandInfo(brand: String): Flow<Result<BrandResponse>> = channelFlow {
        // Any throwable, whether from the network or from decoding, is emitted as a failure
        // instead of ending the flow. A non-JSON error body therefore fails at decoding.
        try {
            httpClient.get("${AppSettings.URL}/$brand/basic_info").bodyAsText().let {
                send(Result.success(json.decodeFromString(BrandResponse.serializer(), it)))
            }
        } catch (e: Throwable) {
            send(Result.failure(e))
        }
    }

    fun getStoreInfo(brand: String, storeId: String): Flow<Result<StoreResponse>> = channelFlow {
        try {
            // For brand "b" and storeId "7" the path is "b/7/basic-info", which uses a hyphen,
            // unlike the brand path.
            httpClient.get("${AppSettings.URL}/$brand/$storeId/basic-info").bodyAsText().let {
                send(Result.success(json.decodeFromString(StoreResponse.serializer(), it)))
            }
        } catch (e: Throwable) {
            send(Result.failure(e))
        }
    }

}
