/*
 * Stores the results of Firebase tasks in AppPreferences. A device id result is saved when the
 * task succeeds. A push token result is saved when it is non-empty, and the backend device-token
 * record is then refreshed in the background. Two shared instances, told apart by kind, are passed
 * to tasks as completion listeners.
 */
package com.ellenia.direto.webview.gateway

import com.ellenia.direto.webview.config.AppPreferences
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * kind 0 handles the device id; any other value is treated as the push token.
 */
class TokenCompleteListener(val kind: Int) : OnCompleteListener<String> {
    companion object {
        val deviceIdListener = TokenCompleteListener(0)
        /**
         * Shared listener instances, so callers can pass them to tasks without creating new ones.
         */
        val pushTokenListener = TokenCompleteListener(1)
    }

    override fun onComplete(task: Task<String>) {
        when (kind) {
            // A failed installation id task leaves the stored device id untouched.
            0 -> if (task.isSuccessful) AppPreferences.setString("device_id", task.result)
            else -> {
                // Reading result throws if the task failed, so the catch ends the callback and
                // leaves the stored token and backend unchanged.
                val pushToken = try {
                    task.result
                } catch (_: Exception) {
                    return
                }
                if (!pushToken.isNullOrEmpty()) AppPreferences.setString("pushToken", pushToken)
                // This checks the stored token, not the new one, so a null result still triggers a
                // refresh when an earlier token is saved.
                if (AppPreferences.getString("pushToken").isNotEmpty()) {
                    GlobalScope.launch {
                        // The refresh is sent only after the shop has an access token; otherwise
                        // nothing is sent.
                        AppPreferences.getString("shop_access_token")
                            .takeUnless { it.isNullOrEmpty() }
                            ?.let { token ->
                                DeliveryDiretoGateway.refreshDeviceToken(
                                    body = TokenRefreshBody(
                                        accessToken = token,
                                        deviceUuid = DeliveryDiretoGateway.getUUID(),
                                        platform = "ANDROID",
                                        pushToken = AppPreferences.getString("pushToken"),
                                    ),
                                )
                            }
                    }
                }
            }
        }
    }
}
