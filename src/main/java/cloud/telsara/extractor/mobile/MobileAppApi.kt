/*
 * Talks to a remote licensing service over HTTPS to fetch bootstrap data, request trial grants and
 * list tutorials. Each public suspend function runs on the IO dispatcher inside runCatching, so
 * callers get a Result instead of an exception. Each one builds a JSON payload, sends it through
 * requestJson, and passes the raw body to MobileAppJsonParser. requestJson turns any non-2xx reply
 * into a MobileApiException, and grantTrial reads the status of that exception to decide whether
 * to retry without the token.
 */
package cloud.telsara.extractor.mobile

import cloud.telsara.extractor.license.DeviceIdentityProvider
import cloud.telsara.extractor.license.StableLicenseDeviceIdentityProvider
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MobileAppApi(
    private val trialIdentityProvider: TrialIdentityProvider,
    private val stableLicenseIdentityProvider: StableLicenseDeviceIdentityProvider
) {
    /**
     * Any failure becomes a failed Result, including network errors, MobileApiException and parse
     * errors. On success, the raw body is returned along with the parsed data.
     */
    suspend fun bootstrap(bearerToken: String?): Result<BootstrapNetworkResult> = withContext(Dispatchers.IO) {
        runCatching {
            val payload = JSONObject()
                .put("platform", "android")
                .put("app_id", "cloud.telsara.extractor")
                .put("version_code", 25)
                .put("version_name", "0.5.9")
                .put("device_code", DeviceIdentityProvider().getDeviceProfile().deviceCode)
                .put("trial_device_id", trialIdentityProvider.trialDeviceId())
                .put("locale", "ar-SA")

            // The stable license id is looked up only when a non-blank token is present. If the
            // lookup throws, the error is swallowed as null so bootstrap still proceeds.
            val stableLicenseDeviceId = if (!bearerToken.isNullOrBlank()) {
                runCatching { stableLicenseIdentityProvider.stableLicenseDeviceIdOrNull() }.getOrNull()
            } else {
                null
            }
            // The key is left out of the payload rather than sent with an empty value.
            if (stableLicenseDeviceId != null) {
                payload.put("stable_license_device_id", stableLicenseDeviceId)
            }

            val raw = requestJson(
                url = "https://license.extractor-service.example/api/mobile-tool/bootstrap",
                method = "POST",
                payload = payload,
                bearerToken = bearerToken
            )
            BootstrapNetworkResult(
                data = MobileAppJsonParser.parseBootstrap(raw, true),
                rawJson = raw
            )
        }
    }

    suspend fun grantTrial(
        resultSetId: String?,
        requestedCount: Int,
        bearerToken: String?
    ): Result<TrialGrantResult> = withContext(Dispatchers.IO) {
        runCatching {
            val payload = JSONObject()
                .put("platform", "android")
                .put("app_id", "cloud.telsara.extractor")
                .put("version_code", 25)
                .put("version_name", "0.5.9")
                .put("trial_device_id", trialIdentityProvider.trialDeviceId())
                .put("result_set_id", resultSetId)
                .put("requested_count", requestedCount.coerceAtLeast(1))

            // The same payload is reused for the retry. A 401 or 403 with a non-blank token
            // triggers one more call without Authorization. A 500, or a rejection when no token
            // was sent, is rethrown. If the second call fails, that error propagates unchanged.
            try {
                performGrant(payload, bearerToken)
            } catch (error: MobileApiException) {
                // Retry without the token when it was rejected as unauthorized or forbidden.
                if (bearerToken.isNullOrBlank() || !setOf(401, 403).contains(error.httpStatus)) {
                    throw error
                }
                performGrant(payload, null)
            }
        }
    }

    private fun performGrant(payload: JSONObject, bearerToken: String?): TrialGrantResult {
        val raw = requestJson(
            url = "https://license.extractor-service.example/api/mobile-tool/trial/grant",
            method = "POST",
            payload = payload,
            bearerToken = bearerToken
        )
        return MobileAppJsonParser.parseGrant(raw)
    }

    /**
     * This request sends no body and no token.
     */
    suspend fun tutorials(): Result<List<MobileTutorial>> = withContext(Dispatchers.IO) {
        runCatching {
            val raw = requestJson(
                url = "https://license.extractor-service.example/api/mobile-tool/tutorials",
                method = "GET",
                payload = null,
                bearerToken = null
            )
            MobileAppJsonParser.parseTutorialList(raw)
        }
    }

    private fun requestJson(
        url: String,
        method: String,
        payload: JSONObject?,
        bearerToken: String?
    ): String {
        // The cast succeeds only for https URLs; every URL in this class uses https.
        val connection = URL(url).openConnection() as HttpsURLConnection

        try {
            connection.apply {
                requestMethod = method
                connectTimeout = MobileAppConfig.CONNECT_TIMEOUT_MILLIS
                readTimeout = MobileAppConfig.READ_TIMEOUT_MILLIS
                useCaches = false
                doInput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "TelsaRa-Android/0.5.9")
                if (!bearerToken.isNullOrBlank()) {
                    setRequestProperty("Authorization", "Bearer $bearerToken")
                }
            }

            // The body is written before responseCode is read, because reading the status
            // completes the request.
            if (payload != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.buffered().use { output ->
                    output.write(payload.toString().toByteArray(Charsets.UTF_8))
                }
            }

            val status = connection.responseCode
            // For non-2xx replies the error stream is read instead. It can be null, in which case
            // the text becomes empty.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()

            if (status !in 200..299) {
                // A body that isn't JSON leaves json null, so the message falls back to, for
                // example, "HTTP 502", and no error code or fields are set.
                val json = runCatching { JSONObject(text) }.getOrNull()
                throw MobileApiException(
                    httpStatus = status,
                    errorCode = json?.optString("error_code")?.takeIf { it.isNotBlank() }
                        ?: json?.optString("code")?.takeIf { it.isNotBlank() },
                    validationFields = buildSet {
                        // Only the key names of the errors object are collected; their values are
                        // ignored.
                        val fieldErrors = json?.optJSONObject("errors")
                        if (fieldErrors != null) {
                            val keys = fieldErrors.keys()
                            while (keys.hasNext()) {
                                add(keys.next())
                            }
                        }
                    },
                    message = json?.optString("message")?.takeIf { it.isNotBlank() } ?: "HTTP $status"
                )
            }

            // A 2xx reply whose body is empty or only whitespace is treated as an IOException.
            if (text.isBlank()) {
                throw IOException("استجابة الخادم فارغة.")
            }
            return text
        } finally {
            // The connection is released on every path, including when an exception is thrown.
            connection.disconnect()
        }
    }

    /**
     * Pairs the parsed bootstrap with the exact response text it was parsed from.
     */
    data class BootstrapNetworkResult(
        val data: MobileBootstrap,
        val rawJson: String
    )
}
