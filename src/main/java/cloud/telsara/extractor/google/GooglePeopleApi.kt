/*
 * Reads and writes a signed-in user's contacts through the Google People REST API, using plain
 * HttpURLConnection calls and org.json parsing. loadContacts pages through the connections list
 * and collects names, plus phone numbers normalised to a plus-prefixed digit form. createContacts
 * splits new contacts into batches and posts them one batch at a time. Both go through
 * requestJson, which attaches the bearer token and turns any non-2xx reply into a
 * GooglePeopleApiException that is marked as quota-related or not. createContacts retries only
 * quota failures, and while it waits it blocks the calling thread and reports a per-second
 * countdown through its progress callback.
 */
package cloud.telsara.extractor.google

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.io.readText
import kotlin.io.use
import org.json.JSONArray
import org.json.JSONObject

internal class GooglePeopleApi {
    fun loadContacts(
        accessToken: String,
        accountEmail: String? = null
    ): GoogleContactsSnapshot {
        // The set keeps insertion order and stores a number once even when several contacts share
        // it, while names keep duplicates.
        val phones = LinkedHashSet<String>()
        val names = ArrayList<String>()
        var pageToken: String? = null
        // Counts every entry of each page's connections array, including people with no usable
        // name or phone.
        var scannedRecords = 0

        do {
            val fields = buildString {
                append("personFields=names,phoneNumbers")
                append("&pageSize=1000")
                // The first request has no token, and later ones carry the URL-encoded token from
                // the previous reply.
                if (!pageToken.isNullOrBlank()) {
                    append("&pageToken=")
                    append(URLEncoder.encode(pageToken, Charsets.UTF_8.name()))
                }
            }
            val response = requestJson(
                method = "GET",
                url = "https://people.googleapis.com/v1/people/me/connections?$fields",
                accessToken = accessToken
            )
            // A page without a connections field counts as empty instead of failing.
            val connections = response.optJSONArray("connections") ?: JSONArray()
            scannedRecords += connections.length()
            for (i in 0 until connections.length()) {
                val person = connections.optJSONObject(i) ?: continue
                person.optJSONArray("names")?.let { nameArray ->
                    for (j in 0 until nameArray.length()) {
                        val name = nameArray.optJSONObject(j) ?: continue
                        // Prefers displayName and falls back to givenName, and a person with
                        // several name entries adds each non-blank one.
                        val displayName = name.optString("displayName")
                            .ifBlank { name.optString("givenName") }
                            .trim()
                        if (displayName.isNotBlank()) {
                            names += displayName
                        }
                    }
                }
                person.optJSONArray("phoneNumbers")?.let { phoneArray ->
                    for (j in 0 until phoneArray.length()) {
                        val phoneObject = phoneArray.optJSONObject(j) ?: continue
                        // Uses canonicalForm when it is present and raw value otherwise, and drops
                        // numbers that fail normalisation.
                        val value = phoneObject.optString("canonicalForm")
                            .ifBlank { phoneObject.optString("value") }
                        normalizeGooglePhone(value)?.let { phones += it }
                    }
                }
            }
            // A missing or blank nextPageToken ends the loop, so pages are fetched until the
            // server stops returning one.
            pageToken = response.optString("nextPageToken").takeIf { it.isNotBlank() }
        } while (pageToken != null)

        return GoogleContactsSnapshot(accountEmail, scannedRecords, phones, names)
    }

    fun createContacts(
        accessToken: String,
        contacts: List<GoogleContactToCreate>,
        onProgress: (GoogleSaveProgress) -> Unit = {}
    ): GoogleSaveResult {
        // An empty list returns at once without any request.
        if (contacts.isEmpty()) return GoogleSaveResult(0, 0)
        var created = 0
        val total = contacts.size
        val batches = contacts.chunked(MAX_BATCH_SIZE)
        for (batchIndex in batches.indices) {
            // The counter is reset for each batch, so every batch gets up to six quota retries,
            // which means at most seven attempts.
            var quotaRetryCount = 0
            while (true) {
                try {
                    val response = requestJson(
                        method = "POST",
                        url = "https://people.googleapis.com/v1/people:batchCreateContacts?readMask=names,phoneNumbers",
                        accessToken = accessToken,
                        body = buildBatchPayload(batches[batchIndex]).toString()
                    )
                    val createdPeople = response.optJSONArray("createdPeople")
                    // Counts the returned people, and when the reply lacks createdPeople the whole
                    // batch is assumed created.
                    created += createdPeople?.length() ?: batches[batchIndex].size
                    onProgress(GoogleSaveProgress(created.coerceAtMost(total), total))
                    break
                } catch (error: GooglePeopleApiException) {
                    // Any non-quota failure, or a seventh quota failure in one batch, propagates;
                    // earlier batches are not undone, and their count is visible only through the
                    // last progress callback.
                    if (!error.isQuotaError || quotaRetryCount >= MAX_QUOTA_RETRIES) {
                        throw error
                    }
                    quotaRetryCount += 1
                    // A Retry-After in whole seconds wins, else 65 is used; for example, a header
                    // of 300 is clamped to 120 and one of 2 to 10.
                    val waitSeconds = (error.retryAfterSeconds ?: DEFAULT_QUOTA_WAIT_SECONDS)
                        .coerceIn(MIN_QUOTA_WAIT_SECONDS, MAX_QUOTA_WAIT_SECONDS)
                    waitWithProgress(waitSeconds, created, total, onProgress)
                }
            }
            // Pauses between batches but not after the last one; 450 contacts give batches of 200,
            // 200 and 50 with two pauses.
            if (batchIndex < batches.lastIndex) {
                waitWithProgress(
                    seconds = INTER_BATCH_DELAY_SECONDS,
                    created = created,
                    total = total,
                    onProgress = onProgress,
                    waitingForQuota = false
                )
            }
        }
        return GoogleSaveResult(total, created.coerceAtMost(total))
    }

    /**
     * Blocks for about the given number of seconds and reports what remains once per second. For
     * example, 3 emits 3, 2 and 1, then a final update with waitingForQuota false. Zero or a
     * negative value goes straight to that final update.
     */
    private fun waitWithProgress(
        seconds: Int,
        created: Int,
        total: Int,
        onProgress: (GoogleSaveProgress) -> Unit,
        waitingForQuota: Boolean = true
    ) {
        var remaining = seconds
        while (remaining > 0) {
            onProgress(
                GoogleSaveProgress(
                    created = created,
                    total = total,
                    waitingForQuota = waitingForQuota,
                    retryAfterSeconds = remaining
                )
            )
            Thread.sleep(1_000)
            remaining -= 1
        }
        onProgress(GoogleSaveProgress(created, total, waitingForQuota = false))
    }

    /**
     * Each contact becomes one contactPerson with a single givenName and one phone number typed
     * mobile.
     */
    private fun buildBatchPayload(contacts: List<GoogleContactToCreate>): JSONObject {
        val contactsArray = JSONArray()
        contacts.forEach { contact ->
            contactsArray.put(
                JSONObject().put(
                    "contactPerson",
                    JSONObject()
                        .put("names", JSONArray().put(JSONObject().put("givenName", contact.name)))
                        .put(
                            "phoneNumbers",
                            JSONArray().put(
                                JSONObject()
                                    .put("value", contact.phone)
                                    .put("type", "mobile")
                            )
                        )
                )
            )
        }
        return JSONObject().put("contacts", contactsArray)
    }

    private fun requestJson(
        method: String,
        url: String,
        accessToken: String,
        body: String? = null
    ): JSONObject {
        // The connection is disconnected in finally, whether the call succeeds or throws.
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            connection.setRequestProperty("Accept", "application/json")
            // Only requests with a body turn on doOutput, so GET calls send nothing.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).buffered().use {
                    it.write(body)
                }
            }

            // Reading the status code sends the request and waits for the reply.
            val code = connection.responseCode
            // Failed replies come from errorStream, which may be null and then gives empty text.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                // A non-JSON error body is tolerated, and the message then falls back to the
                // generic HTTP text.
                val errorMessage = runCatching {
                    JSONObject(responseText).optJSONObject("error")?.optString("message")
                }.getOrNull().orEmpty()

                val userMessage = errorMessage.ifBlank {
                    "Google People API returned HTTP $code"
                }

                // Only an integer Retry-After is used; any other form becomes null, so the
                // caller's default wait applies.
                val retryAfterSeconds = connection
                    .getHeaderField("Retry-After")
                    ?.trim()
                    ?.toIntOrNull()

                // HTTP 429 or a quota-related message marks the failure as retryable
                val isQuotaError =
                    code == 429 ||
                            userMessage.contains("quota", ignoreCase = true) ||
                            userMessage.contains("rate limit", ignoreCase = true) ||
                            userMessage.contains("resource exhausted", ignoreCase = true)

                throw GooglePeopleApiException(
                    httpCode = code,
                    message = userMessage,
                    isQuotaError = isQuotaError,
                    retryAfterSeconds = retryAfterSeconds
                )
            }
            // An empty successful body yields an empty object, which callers read as having no
            // fields.
            return if (responseText.isBlank()) JSONObject() else JSONObject(responseText)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns a plus-prefixed string of 7 to 15 digits, or null. A leading + or 00 is kept as the
     * international prefix, so "00 44 20 1234 5678" becomes "+442012345678". Other input must not
     * start with 0, so "0123 4567" is rejected while "555-1234" becomes "+5551234".
     */
    private fun normalizeGooglePhone(value: String): String? {
        val trimmed = value.trim()
        if (trimmed.isBlank()) return null
        val normalized = when {
            trimmed.startsWith("+") -> "+${trimmed.drop(1).filter { it.isDigit() }}"
            trimmed.startsWith("00") -> "+${trimmed.drop(2).filter { it.isDigit() }}"
            else -> {
                val digits = trimmed.filter { it.isDigit() }
                if (digits.length !in 7..15 || digits.startsWith('0')) return null
                "+$digits"
            }
        }
        // This length check covers the + and 00 branches; for example, "+12" has two digits and is
        // rejected.
        val digitCount = normalized.drop(1).count { it.isDigit() }
        return normalized.takeIf {
            digitCount in 7..15 && it.drop(1).all(Char::isDigit)
        }
    }

    private companion object {
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 30_000
        /**
         * Contacts sent per batchCreateContacts request.
         */
        private const val MAX_BATCH_SIZE = 200
        private const val MAX_QUOTA_RETRIES = 6
        /**
         * Used when Retry-After is absent, and every quota wait is clamped to the minimum and
         * maximum below.
         */
        private const val DEFAULT_QUOTA_WAIT_SECONDS = 65
        private const val INTER_BATCH_DELAY_SECONDS = 16
        private const val MIN_QUOTA_WAIT_SECONDS = 10
        private const val MAX_QUOTA_WAIT_SECONDS = 120
    }
}
