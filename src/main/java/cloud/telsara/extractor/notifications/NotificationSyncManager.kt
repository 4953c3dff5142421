/*
 * Registers the device's messaging token with the backend and merges the server feed into the
 * local notification store.
 */
package cloud.telsara.extractor.notifications

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class NotificationSyncManager(context: Context) {

    private val appContext = context.applicationContext
    private val tokenStore = NotificationTokenStore(appContext)
    private val store = NotificationStore(appContext)
    private val api = NotificationApi()

    /**
     * If Firebase returns no token, the stored one is used instead. The feed is fetched even
     * without a token, and a failed fetch is ignored.
     */
    suspend fun syncSilently() {
        val token = currentToken() ?: tokenStore.read()
        if (!token.isNullOrBlank()) {
            tokenStore.save(token)
            api.registerToken(token)
        }

        api.fetchFeed()
            .getOrNull()
            ?.let(store::upsertAll)
    }

    suspend fun registerToken(token: String) {
        tokenStore.save(token)
        api.registerToken(token)
    }

    /**
     * The listener resumes exactly once, with null on failure, so the caller never stays
     * suspended.
     */
    private suspend fun currentToken(): String? =
        suspendCoroutine { continuation ->
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                continuation.resume(if (task.isSuccessful) task.result else null)
            }
        }
}
