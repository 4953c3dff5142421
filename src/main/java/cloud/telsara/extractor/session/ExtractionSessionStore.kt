/*
 * Persists one extraction session so it can be restored later. The full state goes to a
 * gzip-compressed JSON file in app storage, and a small summary (stage, mode, count, timestamp)
 * goes to SharedPreferences so it can be read without opening the file. saveAnalysis and
 * saveResult each build a whole JSON tree and pass it to write, which replaces the file and then
 * refreshes the summary; load parses the file back into a RestoredExtractionSession. The two
 * update methods patch grant fields in the existing file and reuse the summary's stage, mode and
 * count, so they need both a file and a readable summary.
 */
package cloud.telsara.extractor.session

import android.content.Context
import android.net.Uri
import cloud.telsara.extractor.data.BackupFile
import cloud.telsara.extractor.data.BackupType
import cloud.telsara.extractor.processing.ContactNamingMode
import cloud.telsara.extractor.processing.ContactNamingOptions
import cloud.telsara.extractor.processing.ExtractionAnalysis
import cloud.telsara.extractor.processing.ExtractionMode
import cloud.telsara.extractor.processing.WhatsAppExtractionCatalog
import cloud.telsara.extractor.processing.WhatsAppGroupSource
import cloud.telsara.extractor.processing.WhatsAppLabelSource
import java.io.File
import java.security.SecureRandom
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

class ExtractionSessionStore(context: Context) {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    /**
     * The file and the preference summary are kept in step only by write and clear.
     */
    private val sessionFile = File(appContext.filesDir, "telsara/extraction_session.json.gz")

    /**
     * Returns null when either stored name is missing or matches no enum constant. A missing count
     * reads as 0, negative counts are raised to 0, and a missing timestamp reads as 0.
     */
    fun summary(): ExtractionSessionSummary? {
        val stageName = preferences.getString(KEY_STAGE, null) ?: return null
        val modeName = preferences.getString(KEY_MODE, null) ?: return null
        val stage = runCatching { ExtractionSessionStage.valueOf(stageName) }.getOrNull() ?: return null
        val mode = runCatching { ExtractionMode.valueOf(modeName) }.getOrNull() ?: return null
        return ExtractionSessionSummary(
            stage = stage,
            mode = mode,
            count = preferences.getInt(KEY_COUNT, 0).coerceAtLeast(0),
            updatedAtMillis = preferences.getLong(KEY_UPDATED_AT, 0L)
        )
    }

    /**
     * 32 random bytes become 64 uppercase hex digits, two per byte, which is exactly the shape
     * RESULT_SET_ID_REGEX accepts. Masking with 0xFF turns a byte such as -1 into 255, so it
     * formats as "FF" rather than as a sign-extended value.
     */
    fun newResultSetId(): String {
        val random = ByteArray(32)
        SECURE_RANDOM.nextBytes(random)
        val hex = random.joinToString(separator = "") { byte -> "%02X".format(byte.toInt() and 0xFF) }
        return "HB-RESULT-$hex"
    }

    /**
     * Null, lowercase hex or any length other than 64 digits fails the check.
     */
    fun isValidResultSetId(value: String?): Boolean = value != null && RESULT_SET_ID_REGEX.matches(value)

    fun saveAnalysis(
        analysis: ExtractionAnalysis,
        mode: ExtractionMode,
        selectedSourceKeys: Set<String> = emptySet(),
        backupFile: BackupFile? = null
    ) {
        // The version field is written but load does not read it.
        val root = JSONObject()
            .put("version", 1)
            .put("stage", ExtractionSessionStage.ANALYSIS.name)
            .put("mode", mode.name)
            .put("selected_source_keys", selectedSourceKeys.toJsonArray())
            .put("analysis", analysis.toJson())
        if (backupFile != null) {
            root.put("backup_file", backupFile.toJson())
        }
        // The summary count for this stage is the size of the catalog's full number set.
        write(root, ExtractionSessionStage.ANALYSIS, mode, analysis.catalog.allNumbers.size)
    }

    fun saveResult(
        mode: ExtractionMode,
        analysis: ExtractionAnalysis?,
        selectedSourceKeys: Set<String>,
        rawNumbers: Set<String>,
        finalNumbers: Set<String>,
        resultSetId: String,
        sourceSelectionLabel: String?,
        countrySelectionLabel: String?,
        countryFilterApplied: Boolean,
        namingOptions: ContactNamingOptions,
        grantedCount: Int = 0,
        authorizedNumbers: Set<String> = emptySet(),
        backupFile: BackupFile? = null
    ) {
        // Authorized numbers are sorted before saving so the stored order does not depend on the
        // caller's set type. Null labels are written as JSON null, which optNullableString later
        // reads back as null.
        val root = JSONObject()
            .put("version", 1)
            .put("stage", ExtractionSessionStage.RESULT.name)
            .put("mode", mode.name)
            .put("selected_source_keys", selectedSourceKeys.toJsonArray())
            .put("raw_numbers", rawNumbers.toJsonArray())
            .put("final_numbers", finalNumbers.toJsonArray())
            .put("result_set_id", resultSetId)
            .put("granted_count", grantedCount.coerceAtLeast(0))
            .put("authorized_numbers", authorizedNumbers.toSortedSet().toJsonArray())
            .put("source_selection_label", sourceSelectionLabel ?: JSONObject.NULL)
            .put("country_selection_label", countrySelectionLabel ?: JSONObject.NULL)
            .put("country_filter_applied", countryFilterApplied)
            .put("naming", JSONObject().apply {
                // The normalized values are stored, so namingFromJson restores them already
                // normalized.
                put("mode", namingOptions.mode.name)
                put("prefix", namingOptions.normalizedPrefix)
                put("start_number", namingOptions.normalizedStartNumber)
                put("padding", namingOptions.normalizedPadding)
            })
        if (analysis != null) {
            root.put("analysis", analysis.toJson())
        }
        if (backupFile != null) {
            root.put("backup_file", backupFile.toJson())
        }
        // The summary count for this stage is the number of final numbers.
        write(root, ExtractionSessionStage.RESULT, mode, finalNumbers.size)
    }

    /**
     * Any read or parse failure, including a stage or mode name that matches no constant, yields
     * null instead of throwing. Missing arrays become empty sets, a blank or missing result_set_id
     * becomes null, and missing naming or backup_file objects become null.
     */
    fun load(): RestoredExtractionSession? {
        if (!sessionFile.exists()) return null
        return runCatching {
            val text = sessionFile.inputStream().buffered().use { input -> GZIPInputStream(input).bufferedReader().use { it.readText() } }
            val root = JSONObject(text)
            RestoredExtractionSession(
                stage = ExtractionSessionStage.valueOf(root.getString("stage")),
                mode = ExtractionMode.valueOf(root.getString("mode")),
                analysis = root.optJSONObject("analysis")?.let { analysisFromJson(it) },
                selectedSourceKeys = root.optJSONArray("selected_source_keys").toStringSet(),
                rawNumbers = root.optJSONArray("raw_numbers").toStringSet(),
                finalNumbers = root.optJSONArray("final_numbers").toStringSet(),
                resultSetId = root.optString("result_set_id").ifBlank { null },
                grantedCount = root.optInt("granted_count", 0).coerceAtLeast(0),
                authorizedNumbers = root.optJSONArray("authorized_numbers").toStringSet(),
                backupFile = root.optJSONObject("backup_file")?.let { backupFileFromJson(it) },
                sourceSelectionLabel = root.optNullableString("source_selection_label"),
                countrySelectionLabel = root.optNullableString("country_selection_label"),
                countryFilterApplied = root.optBoolean("country_filter_applied", false),
                namingOptions = root.optJSONObject("naming")?.let { namingFromJson(it) }
            )
        }.getOrNull()
    }

    /**
     * Every other field of the stored JSON is kept. Failures while reading, parsing or writing are
     * swallowed by runCatching, leaving the previous file in place.
     */
    fun updateGrantAuthorization(grantedCount: Int, authorizedNumbers: Set<String>) {
        if (!sessionFile.exists()) return
        val summary = summary() ?: return
        runCatching {
            val text = sessionFile.inputStream().buffered().use { input -> GZIPInputStream(input).bufferedReader().use { it.readText() } }
            val root = JSONObject(text)
                .put("granted_count", grantedCount.coerceAtLeast(0))
                .put("authorized_numbers", authorizedNumbers.toSortedSet().toJsonArray())
            // Passing the summary's own values leaves the preference summary unchanged apart from
            // its timestamp.
            write(root, summary.stage, summary.mode, summary.count)
        }
    }

    /**
     * Only granted_count is replaced; authorized_numbers keeps whatever was last stored.
     */
    fun updateGrantedCount(grantedCount: Int) {
        if (!sessionFile.exists()) return
        val summary = summary() ?: return
        runCatching {
            val text = sessionFile.inputStream().buffered().use { input -> GZIPInputStream(input).bufferedReader().use { it.readText() } }
            val root = JSONObject(text).put("granted_count", grantedCount.coerceAtLeast(0))
            write(root, summary.stage, summary.mode, summary.count)
        }
    }

    fun clear() {
        // This removes every key in the summary preference file, not just the four this class
        // writes.
        preferences.edit().clear().apply()
        runCatching { sessionFile.delete() }
    }

    /**
     * I/O errors propagate to the caller; saveAnalysis and saveResult let them escape, while the
     * update methods catch them.
     */
    private fun write(root: JSONObject, stage: ExtractionSessionStage, mode: ExtractionMode, count: Int) {
        sessionFile.parentFile?.mkdirs()
        // Write into a temporary file first, then move it over the session file.
        val tempFile = File(sessionFile.parentFile, "${sessionFile.name}.tmp")
        // Closing the writer through use finishes the gzip stream, so the trailer that
        // GZIPInputStream needs on load is written.
        GZIPOutputStream(tempFile.outputStream().buffered()).bufferedWriter().use { it.write(root.toString()) }
        if (sessionFile.exists()) sessionFile.delete()
        // renameTo reports failure by returning false, so the copy-then-delete path still leaves
        // the new content in the session file.
        if (!tempFile.renameTo(sessionFile)) {
            tempFile.copyTo(sessionFile, overwrite = true)
            tempFile.delete()
        }
        // The summary is written only after the file is in place, and apply saves it
        // asynchronously.
        preferences.edit()
            .putString(KEY_STAGE, stage.name)
            .putString(KEY_MODE, mode.name)
            .putInt(KEY_COUNT, count.coerceAtLeast(0))
            .putLong(KEY_UPDATED_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * A null size is stored as JSON null so backupFileFromJson can tell it apart from a number.
     */
    private fun BackupFile.toJson(): JSONObject = JSONObject()
        .put("uri", uri.toString())
        .put("name", name)
        .put("size_bytes", sizeBytes ?: JSONObject.NULL)
        .put("type", type.name)

    /**
     * A blank uri means no backup file is restored. An unknown type falls back to UNSUPPORTED, the
     * size is used only when present, non-null and readable as a long, and a missing name falls
     * back to a fixed default text.
     */
    private fun backupFileFromJson(json: JSONObject): BackupFile? {
        val uri = json.optString("uri").trim()
        if (uri.isBlank()) return null
        val type = runCatching { BackupType.valueOf(json.optString("type")) }.getOrDefault(BackupType.UNSUPPORTED)
        val size = if (json.has("size_bytes") && !json.isNull("size_bytes")) {
            runCatching { json.getLong("size_bytes") }.getOrNull()
        } else {
            null
        }
        return BackupFile(
            uri = Uri.parse(uri),
            name = json.optString("name", "ملف النسخة الاحتياطية"),
            sizeBytes = size,
            type = type
        )
    }

    /**
     * Groups and labels are written in the catalog's iteration order, and only the catalog fields
     * are stored.
     */
    private fun ExtractionAnalysis.toJson(): JSONObject {
        val source = catalog
        return JSONObject()
            .put("all_numbers", source.allNumbers.toJsonArray())
            .put("chat_numbers", source.directNumbers.toJsonArray())
            .put("groups", JSONArray().apply {
                source.groupSources.forEach { group ->
                    put(JSONObject()
                        .put("key", group.key)
                        .put("name", group.name)
                        .put("numbers", group.numbers.toJsonArray())
                        .put("member_count", group.totalMemberIdentities)
                        .put("unresolved_count", group.unresolvedMemberIdentities))
                }
            })
            .put("labels", JSONArray().apply {
                source.labelSources.forEach { label ->
                    put(JSONObject()
                        .put("key", label.key)
                        .put("name", label.name)
                        .put("numbers", label.numbers.toJsonArray()))
                }
            })
    }

    /**
     * Array entries that are not objects are skipped, missing counts become 0, and the
     * "chat_numbers" key is read back into directNumbers.
     */
    private fun analysisFromJson(json: JSONObject): ExtractionAnalysis {
        val groups = json.optJSONArray("groups")?.let { array ->
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    add(WhatsAppGroupSource(
                        key = item.optString("key"),
                        name = item.optString("name"),
                        numbers = item.optJSONArray("numbers").toStringSet(),
                        totalMemberIdentities = item.optInt("member_count", 0),
                        unresolvedMemberIdentities = item.optInt("unresolved_count", 0)
                    ))
                }
            }
        }.orEmpty()
        val labels = json.optJSONArray("labels")?.let { array ->
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    add(WhatsAppLabelSource(
                        key = item.optString("key"),
                        name = item.optString("name"),
                        numbers = item.optJSONArray("numbers").toStringSet()
                    ))
                }
            }
        }.orEmpty()
        val catalog = WhatsAppExtractionCatalog(
            allNumbers = json.optJSONArray("all_numbers").toStringSet(),
            directNumbers = json.optJSONArray("chat_numbers").toStringSet(),
            groupSources = groups,
            labelSources = labels
        )
        return ExtractionAnalysis(catalog = catalog)
    }

    /**
     * A missing or unknown mode falls back to PHONE_NUMBER; otherwise the defaults are a fixed
     * prefix text, start number 1 and padding 3.
     */
    private fun namingFromJson(json: JSONObject): ContactNamingOptions {
        val mode = runCatching { ContactNamingMode.valueOf(json.optString("mode")) }
            .getOrDefault(ContactNamingMode.PHONE_NUMBER)
        return ContactNamingOptions(
            mode = mode,
            prefix = json.optString("prefix", "عميل"),
            startNumber = json.optInt("start_number", 1),
            padding = json.optInt("padding", 3)
        )
    }

    /**
     * Values are written in the collection's iteration order; saveResult sorts authorizedNumbers
     * first.
     */
    private fun Collection<String>.toJsonArray(): JSONArray = JSONArray().also { array ->
        forEach { value -> array.put(value) }
    }

    /**
     * Entries are trimmed, blank ones are dropped, and the result is deduplicated and sorted, so
     * [" b", "a", "", "a"] becomes {"a", "b"}.
     */
    private fun JSONArray?.toStringSet(): Set<String> {
        if (this == null) return emptySet()
        val result = sortedSetOf<String>()
        for (index in 0 until length()) {
            optString(index).trim().takeIf(String::isNotBlank)?.let(result::add)
        }
        return result
    }

    private fun JSONObject.optNullableString(key: String): String? {
        // The isNull check matters because org.json's optString renders a JSON null as the text
        // "null"; a blank value is also returned as null.
        if (!has(key) || isNull(key)) return null
        return optString(key).takeIf(String::isNotBlank)
    }

    private companion object {
        const val PREFERENCES_NAME = "telsara_extraction_session_summary"
        const val KEY_STAGE = "stage"
        const val KEY_MODE = "mode"
        const val KEY_COUNT = "count"
        const val KEY_UPDATED_AT = "updated_at"
        val SECURE_RANDOM = SecureRandom()
        /**
         * The anchors force a full match of the prefix followed by exactly 64 uppercase hex
         * digits.
         */
        val RESULT_SET_ID_REGEX = Regex("^HB-RESULT-[A-F0-9]{64}$")
    }
}
