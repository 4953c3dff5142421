/*
 * Sends license activation and validation requests to the license server as JSON POSTs over HTTPS
 * and turns each reply into a LicenseRemoteResult. activate sends the license key with the device
 * profile and no bearer token, while validate sends the device token as a bearer header along with
 * a smaller payload. Both go through post, which runs on the IO dispatcher, writes the body, reads
 * the success or error stream and hands the text to parseResponse. Thrown exceptions become
 * NetworkFailure, while every HTTP status, errors included, becomes a Response with a parsed body.
 */
package cloud.telsara.extractor.license

import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LicenseApi {
    
    suspend fun activate(
        licenseKey: String,
        profile: AndroidDeviceProfile,
        stableLicenseDeviceId: String?
    ): LicenseRemoteResult {
        val payload = JSONObject().apply {
            put("license_key", licenseKey.trim())
            put("device_code", profile.deviceCode)
            put("device_name", profile.deviceName)
            put("app_id", LicenseConfig.appId)
            put("app_version", LicenseConfig.appVersion)
            put("os_version", profile.osVersion)
            put("device_model", profile.deviceModel)
            // The key is added only when an id exists, so the server sees it absent rather than as
            // JSON null.
            stableLicenseDeviceId?.let { put("stable_license_device_id", it) }
        }
        // A null token means post sets no Authorization header, so activation relies on the
        // license key in the body.
        return post(LicenseConfig.ACTIVATE_PATH, null, payload)
    }
    
    suspend fun validate(
        deviceToken: String,
        profile: AndroidDeviceProfile,
        stableLicenseDeviceId: String?
    ): LicenseRemoteResult {
        val payload = JSONObject().apply {
            put("app_id", LicenseConfig.appId)
            put("app_version", LicenseConfig.appVersion)
            put("os_version", profile.osVersion)
            put("device_model", profile.deviceModel)
            stableLicenseDeviceId?.let { put("stable_license_device_id", it) }
        }
        // The token travels only in the header; a blank token makes post skip the Authorization
        // header entirely.
        return post(LicenseConfig.VALIDATE_PATH, deviceToken, payload)
    }
    
    private suspend fun post(
        path: String,
        bearerToken: String?,
        payload: JSONObject
    ): LicenseRemoteResult = withContext(Dispatchers.IO) {
        // trimEnd avoids a double slash, e.g. a base ending in "/licenses/" plus "/activate" still
        // yields "/licenses/activate".
        val url = LicenseConfig.BASE_URL.trimEnd('/') + path
        val connection = URL(url).openConnection() as HttpsURLConnection
        
        try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MILLIS
                readTimeout = READ_TIMEOUT_MILLIS
                doInput = true
                doOutput = true
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("User-Agent", "ToolVault-Android/${LicenseConfig.appVersion}")
                if (!bearerToken.isNullOrBlank()) {
                    setRequestProperty("Authorization", "Bearer $bearerToken")
                }
            }
            
            // The body must be written before responseCode is read, because reading the status
            // commits the request.
            connection.outputStream.use { output ->
                output.write(payload.toString().toByteArray(Charsets.UTF_8))
            }
            
            val code = connection.responseCode
            // errorStream may be null on an error status; the safe calls then leave raw empty,
            // which parseResponse maps to an error result.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            
            LicenseRemoteResult.Response(
                httpStatus = code,
                body = parseResponse(code, raw)
            )
        } catch (error: IOException) {
            // The fallback text is used only when the exception carries no message.
            LicenseRemoteResult.NetworkFailure(error.message ?: "تعذر الاتصال بخادم التفعيل.")
        } catch (error: Exception) {
            LicenseRemoteResult.NetworkFailure(error.message ?: "تعذر إكمال طلب التفعيل.")
        } finally {
            // Runs on success and on both catch paths.
            connection.disconnect()
        }
    }
    
    /**
     * A blank body gives allowed=false with RATE_LIMITED for 429, otherwise SERVER_ERROR. A
     * missing error_code defaults by status: 2xx gives SERVER_ERROR, anything else INVALID_INPUT,
     * e.g. status 400 with {"allowed":false} yields INVALID_INPUT. Unparsable JSON falls to the
     * catch block.
     */
    internal fun parseResponse(httpStatus: Int, responseText: String): LicenseServerResponse {
        if (responseText.isBlank()) {
            return LicenseServerResponse(
                allowed = false,
                errorCode = if (httpStatus == 429) "RATE_LIMITED" else "SERVER_ERROR",
                message = if (httpStatus == 429) "تم تجاوز عدد المحاولات المسموح بها. حاول لاحقاً." else "لم يُرجع الخادم استجابة صالحة."
            )
        }
        
        return try {
            val root = JSONObject(responseText)
            // Null when "license" is missing or not an object, leaving license null in the result.
            val licenseJson = root.optJSONObject("license")
            LicenseServerResponse(
                allowed = root.optBoolean("allowed", false),
                errorCode = root.optString("error_code", if (httpStatus in 200..299) "SERVER_ERROR" else "INVALID_INPUT"),
                message = root.optString("message", "تعذر إكمال الطلب."),
                serverTime = root.optNullableString("server_time"),
                deviceToken = root.optNullableString("device_token"),
                license = licenseJson?.let {
                    LicenseSummary(
                        status = it.optNullableString("status"),
                        expiresAt = it.optNullableString("expires_at"),
                        remainingDays = it.optNullableInt("remaining_days"),
                        maxDevices = it.optNullableInt("max_devices"),
                        usedDevices = it.optNullableInt("used_devices")
                    )
                }
            )
        } catch (_: Throwable) {
            LicenseServerResponse(
                allowed = false,
                errorCode = if (httpStatus == 429) "RATE_LIMITED" else "SERVER_ERROR",
                message = "تعذر قراءة استجابة خادم التفعيل."
            )
        }
    }
    
    // Missing, JSON null and blank values all map to null.
    private fun JSONObject.optNullableString(key: String): String? =
        if (!has(key) || isNull(key)) null else optString(key).takeIf { it.isNotBlank() }
    
    /**
     * Values getInt cannot read as an int, such as "abc", become null instead of failing the whole
     * parse.
     */
    private fun JSONObject.optNullableInt(key: String): Int? =
        if (!has(key) || isNull(key)) null else try { getInt(key) } catch (_: Throwable) { null }
    
    private companion object {
        /**
         * Connect 15 s and read 20 s, so a stalled server is given up on within roughly 35 s.
         */
        const val CONNECT_TIMEOUT_MILLIS = 15_000
        const val READ_TIMEOUT_MILLIS = 20_000
    }
}
