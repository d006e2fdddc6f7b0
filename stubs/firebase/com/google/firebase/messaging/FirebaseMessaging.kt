// Stand-in for Firebase Cloud Messaging's FirebaseMessaging, whose token and topics live on Google's
// servers: the token is made once on this install, and subscribed topics are kept in memory.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    private val installToken = UUID.randomUUID().toString()

    /**
     * The real FirebaseMessaging has no such list.
     */
    val topics = mutableSetOf<String>()

    val token: Task<String> get() = Tasks.forResult(installToken)

    fun subscribeToTopic(topic: String): Task<Void> {
        topics += topic
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
