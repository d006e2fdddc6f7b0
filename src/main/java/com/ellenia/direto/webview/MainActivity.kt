/*
 * Starts the app: opens the preferences, creates the notification channel and asks for
 * notification permission where the Android version supports them, then starts the push token
 * fetch and hands the launch intent to FirebaseGateway.
 */
package com.ellenia.direto.webview

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.os.Bundle
import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.direto.webview.gateway.FirebaseGateway

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first: while prefs is null, AppPreferences reads "" and drops writes, and the token
        // fetched below is saved through it.
        AppPreferences.prefs = getSharedPreferences("settings", MODE_PRIVATE)
        // NotificationService posts every notification on the "other" channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel("other", "Other", NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        FirebaseGateway.fetchToken()
        FirebaseGateway.onPushOpened(intent)
    }
}
