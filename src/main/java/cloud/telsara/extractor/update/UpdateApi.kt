/*
 * Asks the update server whether a build newer than the hard-coded installed version 25 exists,
 * running the request on the IO dispatcher. checkLatest builds the query URL and sends a GET,
 * turning status codes and I/O errors into Failure. A successful body goes to parse, which builds
 * AppUpdateInfo from the JSON, with parseNotes cleaning up the release notes. The class keeps no
 * state between calls.
 */
package cloud.telsara.extractor.update

import android.net.Uri
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class UpdateApi {
    suspend fun checkLatest(): UpdateCheckResult = withContext(Dispatchers.IO) {
        val url = Uri.parse(UpdateConfig.LATEST_UPDATE_URL)
            .buildUpon()
            .appendQueryParameter("platform", "android")
            .appendQueryParameter("app_id", "cloud.telsara.extractor")
            .appendQueryParameter("version_code", "25")
            .appendQueryParameter("version_name", "0.5.9")
            .build()
            .toString()
        // A malformed URL or a non-HTTPS connection returns Failure here, before the try, so the
        // finally block only runs once a connection exists.
        val connection = runCatching { URL(url).openConnection() as HttpsURLConnection }
            .getOrElse { return@withContext UpdateCheckResult.Failure("تعذر تجهيز اتصال التحديثات.") }
        try {
            connection.apply {
                requestMethod = "GET"
                connectTimeout = UpdateConfig.CONNECT_TIMEOUT_MILLIS
                readTimeout = UpdateConfig.READ_TIMEOUT_MILLIS
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "TelsaRa-Android/0.5.9")
            }
            // Reading responseCode sends the request; connect and read timeouts from UpdateConfig
            // surface as IOException.
            val status = connection.responseCode
            // errorStream can be null, which leaves responseText empty.
            val responseText =
                (if (status in 200..299) connection.inputStream else connection.errorStream)
                    ?.use { stream -> stream.bufferedReader(Charsets.UTF_8).readText() }
                    .orEmpty()
            // A 404 gets its own message; any other non-2xx status, such as 503, is reported with
            // its code.
            if (status !in 200..299) {
                return@withContext UpdateCheckResult.Failure(
                    if (status == 404) "خدمة التحديثات لم تُفعّل على الخادم بعد."
                    else "تعذر التحقق من التحديثات. رمز الخادم: $status",
                )
            }
            parse(responseText)
        } catch (_: IOException) {
            UpdateCheckResult.Failure("تعذر الاتصال بخادم التحديثات. تحقق من الإنترنت وحاول مجدداً.")
        } catch (_: Exception) {
            UpdateCheckResult.Failure("تعذر قراءة معلومات التحديث من الخادم.")
        } finally {
            // Runs on the status-error return as well as on success and exceptions.
            connection.disconnect()
        }
    }

    private fun parse(text: String): UpdateCheckResult {
        if (text.isBlank()) return UpdateCheckResult.Failure("لم يُرجع خادم التحديثات بيانات صالحة.")
        return runCatching {
            val response = JSONObject(text)
            // A top-level "available" flag wins over one inside "update"; null means the flag is
            // absent. Fields are read from a nested "update" object if present, else from the top
            // level.
            val explicitlyAvailable = if (response.has("available")) response.optBoolean("available", false) else null
            val update = response.optJSONObject("update") ?: response
            val directAvailable = if (update.has("available")) update.optBoolean("available", false) else null
            val versionCode = update.optInt("version_code", 0)
            // Without an "available" flag, a newer version code alone means an update exists.
            val available = explicitlyAvailable ?: directAvailable ?: (versionCode > 25)
            // A version code of 25 or lower counts as up to date even when flagged available, e.g.
            // {"available":true,"version_code":25}; a missing version_code reads as 0 and also
            // lands here.
            if (!available || versionCode <= 25) return@runCatching UpdateCheckResult.UpToDate
            val versionName = update.optString("version_name", versionCode.toString()).trim()
            val apkUrl = update.optString("apk_url", "").trim()
            // A newer version without apk_url is reported as incomplete data instead of Available.
            if (versionCode <= 0 || apkUrl.isBlank()) return@runCatching UpdateCheckResult.Failure("بيانات التحديث على الخادم غير مكتملة.")
            UpdateCheckResult.Available(
                AppUpdateInfo(
                    versionCode = versionCode,
                    versionName = versionName,
                    apkUrl = apkUrl,
                    sha256 = update.optString("sha256", "").trim().ifBlank { null },
                    mandatory = update.optBoolean("mandatory", false),
                    notes = parseNotes(update.opt("notes")),
                ),
            )
        }.getOrElse { UpdateCheckResult.Failure("تعذر قراءة معلومات التحديث من الخادم.") }
    }

    /**
     * Array entries and string lines are trimmed and blanks dropped, so "Fix\n\n Speed " gives
     * [Fix, Speed]; any other type yields an empty list.
     */
    private fun parseNotes(value: Any?): List<String> = when (value) {
        is JSONArray -> (0 until value.length()).mapNotNull { index -> value.optString(index).trim().ifBlank { null } }
        is String -> value.lines().map { it.trim() }.filter { it.isNotBlank() }
        else -> emptyList()
    }
}
