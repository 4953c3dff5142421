/*
 * Talks to a notification backend over HTTPS on the IO dispatcher. One call posts a push token
 * along with device and app details. The other downloads a JSON feed and turns it into
 * HeroNotification values. Both public calls read the device profile first and set up their
 * connections with the same timeouts and headers from NotificationConfig. Any exception is wrapped
 * into a Result instead of thrown. A 404 reply counts as success with nothing to do, while any
 * other status outside 200 to 299 becomes a failure.
 */
package cloud.telsara.extractor.notifications

import android.net.Uri
import cloud.telsara.extractor.license.DeviceIdentityProvider
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal class NotificationApi {
    /**
     * Builds the registration body and posts it through postJson, so success means the server
     * answered with a 2xx status or 404.
     */
    suspend fun registerToken(token: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val profile = DeviceIdentityProvider().getDeviceProfile()
            val body = JSONObject()
                .put("platform", "android")
                .put("app_id", "cloud.telsara.extractor")
                .put("version_code", 25)
                .put("version_name", "0.5.9")
                .put("device_code", profile.deviceCode)
                .put("device_name", profile.deviceName)
                .put("fcm_token", token)
                .put("locale", Locale.getDefault().toLanguageTag())
            postJson(NotificationConfig.REGISTER_URL, body)
        }
    }

    suspend fun fetchFeed(): Result<List<HeroNotification>> = withContext(Dispatchers.IO) {
        runCatching {
            val profile = DeviceIdentityProvider().getDeviceProfile()
            val url = Uri.parse(NotificationConfig.FEED_URL)
                .buildUpon()
                .appendQueryParameter("platform", "android")
                .appendQueryParameter("app_id", "cloud.telsara.extractor")
                .appendQueryParameter("version_code", "25")
                .appendQueryParameter("version_name", "0.5.9")
                .appendQueryParameter("device_code", profile.deviceCode)
                .build()
                .toString()
            // The cast assumes the feed address uses https; any other scheme would throw here and
            // surface as a failed Result.
            val connection = URL(url).openConnection() as HttpsURLConnection
            try {
                connection.apply {
                    requestMethod = "GET"
                    connectTimeout = NotificationConfig.CONNECT_TIMEOUT_MILLIS
                    readTimeout = NotificationConfig.READ_TIMEOUT_MILLIS
                    useCaches = false
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("User-Agent", "TelsaRa-Android/0.5.9")
                }
                val code = connection.responseCode
                // A missing feed gives an empty list; this return leaves runCatching, but the
                // finally block still disconnects.
                if (code == HttpURLConnection.HTTP_NOT_FOUND) return@runCatching emptyList()
                // error throws IllegalStateException, which runCatching turns into a failed
                // Result, so a 500 reply yields a failure with the message "HTTP 500".
                if (code !in 200..299) error("HTTP $code")
                val raw = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                parseFeed(raw)
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Throws instead of returning a Result, so callers must wrap it, as registerToken does with
     * runCatching.
     */
    private fun postJson(urlText: String, body: JSONObject) {
        val connection = URL(urlText).openConnection() as HttpsURLConnection
        try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = NotificationConfig.CONNECT_TIMEOUT_MILLIS
                readTimeout = NotificationConfig.READ_TIMEOUT_MILLIS
                doOutput = true
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("User-Agent", "TelsaRa-Android/0.5.9")
            }
            // The body has to be written before responseCode is read, because reading the code
            // sends the request.
            connection.outputStream.buffered().use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            if (code == HttpURLConnection.HTTP_NOT_FOUND) return
            if (code !in 200..299) error("HTTP $code")
            // Closing the stream discards the reply body, which registration never uses.
            connection.inputStream?.close()
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Malformed JSON throws here and becomes a failed fetch, while a blank reply or a missing
     * notifications array gives an empty list.
     */
    private fun parseFeed(raw: String): List<HeroNotification> {
        if (raw.isBlank()) return emptyList()
        val json = JSONObject(raw)
        val array = json.optJSONArray("notifications") ?: JSONArray()
        val result = mutableListOf<HeroNotification>()
        for (index in 0 until array.length()) {
            // Entries that are not objects are skipped, as are entries whose id or title is blank
            // after trimming, so one bad item does not fail the whole feed.
            val item = array.optJSONObject(index) ?: continue
            val id = item.optString("id").trim()
            val title = item.optString("title").trim()
            if (id.isBlank() || title.isBlank()) continue
            // A missing or blank action_value becomes null, and read defaults to false when
            // absent.
            result += HeroNotification(
                id = id,
                title = title,
                body = item.optString("body").trim(),
                action = NotificationAction.normalize(item.optString("action")),
                actionValue = item.optString("action_value").trim().takeIf { it.isNotBlank() },
                sentAtMillis = parseTime(item.optString("sent_at")),
                read = item.optBoolean("read", false)
            )
        }
        return result
    }

    /**
     * Any sent_at that Instant.parse rejects, including a missing one, falls back to the current
     * time, so that entry appears to have been sent at fetch time.
     */
    private fun parseTime(value: String): Long {
        return runCatching { Instant.parse(value).toEpochMilli() }.getOrDefault(System.currentTimeMillis())
    }
}
