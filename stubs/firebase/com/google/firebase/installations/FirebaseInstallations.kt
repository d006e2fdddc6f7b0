// Stand-in for Firebase Installations, whose ids are issued by Google's servers: the id is made
// once on this install.
package com.google.firebase.installations

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstallations private constructor() {

    private val installId = UUID.randomUUID().toString()

    val id: Task<String> get() = Tasks.forResult(installId)

    companion object {
        private val instance = FirebaseInstallations()

        @JvmStatic
        fun getInstance() = instance
    }
}
