/*
 * Saves the latest messaging token in its own private preferences file. Blank tokens are never
 * written and never returned, so callers can treat null as "no token".
 */
package cloud.telsara.extractor.notifications

import android.content.Context

class NotificationTokenStore(context: Context) {

    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )

    fun save(token: String) {
        if (token.isBlank()) return
        preferences.edit().putString(KEY_TOKEN, token).apply()
    }

    fun read(): String? = preferences.getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }

    private companion object {
        const val PREFERENCES_NAME = "telsara_fcm"
        const val KEY_TOKEN = "token"
    }
}
