// Stand-in for Firebase Cloud Messaging's RemoteMessage: the data map of one push.
package com.google.firebase.messaging

/**
 * The real RemoteMessage is built from a Bundle.
 */
class RemoteMessage(val data: Map<String, String>)
