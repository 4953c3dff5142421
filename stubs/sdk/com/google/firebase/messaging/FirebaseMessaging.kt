// Stand-in for firebase-messaging's FirebaseMessaging (com.google.firebase.messaging): hands out the
// install's registration token, made once (a random UUID) and kept in the app's SharedPreferences.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String>
        get() = try {
            // Completes at once with no network call; the real getToken() gets the token from the
            // FCM servers and completes later.
            Tasks.forResult(installToken(applicationContext()))
        } catch (error: Exception) {
            Tasks.forException(error)
        }

    private fun installToken(context: Context): String = synchronized(FirebaseMessaging::class.java) {
        val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        preferences.getString(KEY_TOKEN, null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString(KEY_TOKEN, it).commit()
        }
    }

    /**
     * The real SDK learns the application from its init ContentProvider; the stand-in asks the
     * process's ActivityThread, which Android and Robolectric both set up.
     */
    private fun applicationContext(): Context =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as? Context
            ?: throw IllegalStateException("No application is running.")

    companion object {
        private const val PREFERENCES_NAME = "com.google.firebase.messaging"
        private const val KEY_TOKEN = "fcm_token"
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
