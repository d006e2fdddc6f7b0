/*
 * Wraps Firebase Messaging. Token fetches hand their result to TokenCompleteListener, and topics
 * are subscribed by name. When a push notification is opened, its intent extras are copied into a
 * string map and posted through DeliveryDiretoGateway on a background coroutine.
 */
package com.ellenia.direto.webview.gateway

import android.content.Intent

import androidx.collection.ArrayMap

import com.google.firebase.messaging.FirebaseMessaging

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object FirebaseGateway {

    fun fetchToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener(TokenCompleteListener.pushTokenListener)
    }

    fun subscribeToTopic(topic: String) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
    }

    @OptIn(DelicateCoroutinesApi::class)
    fun onPushOpened(intent: Intent) {
        intent.extras?.let { extra ->
            extra.getString("campaign").takeUnless { it.isNullOrEmpty() }?.let {
                val map = ArrayMap<String, String>(extra.size())
                extra.keySet().forEach { key ->
                    extra.get(key)?.also { map[key] = it.toString() }
                }
                // GlobalScope keeps the report from being tied to the caller's lifecycle. Any
                // errors are swallowed inside trackPushOpen.
                GlobalScope.launch {
                    DeliveryDiretoGateway.trackPushOpen(map)
                }
            }
        }
    }

}
