/*
 * JSON body posted to /refresh_device_token; fields serialize in declaration order.
 */
package com.ellenia.direto.webview.gateway

import kotlinx.serialization.Serializable

@Serializable
data class TokenRefreshBody(
    val accessToken: String,
    val deviceUuid: String,
    val platform: String,
    val pushToken: String,
)
