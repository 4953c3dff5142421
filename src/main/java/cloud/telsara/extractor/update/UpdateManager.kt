/*
 * Downloads, verifies and caches app update APKs in the app's private files directory, and builds
 * the intents needed to install them. UpdateApi supplies the latest update description. download
 * streams the APK to a .partial file, checks its SHA-256 and package identity, moves it into
 * place, and then records the update as JSON in private shared preferences. cachedDownloadedUpdate
 * and findDownloaded run the same file checks again before a stored APK is reused. The record and
 * its file are linked only through the version name.
 */
package cloud.telsara.extractor.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class UpdateManager(
    private val context: Context,
    private val api: UpdateApi = UpdateApi(),
) {
    /**
     * Holds at most one serialized update record under KEY_CACHED_UPDATE; download writes it and
     * clearCachedUpdate removes it.
     */
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    suspend fun checkLatest(): UpdateCheckResult = api.checkLatest()

    /**
     * Rebuilds the stored update from JSON and returns it with its APK only while the file passes
     * the size, hash and package checks. A missing required key throws inside runCatching, so an
     * unreadable record is removed but its file is kept.
     */
    fun cachedDownloadedUpdate(): Pair<AppUpdateInfo, File>? {
        val serialized = preferences.getString(KEY_CACHED_UPDATE, null) ?: return null
        return runCatching {
            val json = JSONObject(serialized)
            val update = AppUpdateInfo(
                versionCode = json.getInt("version_code"),
                versionName = json.getString("version_name"),
                apkUrl = json.getString("apk_url"),
                sha256 = json.optString("sha256").takeIf(String::isNotBlank),
                mandatory = json.optBoolean("mandatory", false),
                notes = parseNotes(json.optJSONArray("notes")),
            )
            // A record with version code 25 or lower is dropped along with its APK. The early
            // return leaves the whole method with null.
            if (update.versionCode <= 25) {
                clearCachedUpdate(deleteFile = true)
                return null
            }
            val file = updateFile(update)
            // Any failed check deletes both the record and the file, so a damaged or replaced APK
            // is not offered again.
            if (file.isFile && file.length() > 0L && isShaValid(file, update.sha256) && isPackageValid(file, update)) {
                update to file
            } else {
                clearCachedUpdate(deleteFile = true)
                null
            }
        }.getOrElse {
            clearCachedUpdate(deleteFile = false)
            null
        }
    }

    /**
     * Runs the same checks as the cached path but has no side effects: a bad file is reported as
     * null and is not deleted.
     */
    fun findDownloaded(update: AppUpdateInfo): File? {
        val file = updateFile(update)
        return file.takeIf {
            it.isFile && it.length() > 0L && isShaValid(it, update.sha256) && isPackageValid(it, update)
        }
    }

    /**
     * Runs on the IO dispatcher and wraps every failure, including HTTP errors and failed checks,
     * in a failed Result. Progress is reported as a percentage from 0 to 100.
     */
    suspend fun download(
        update: AppUpdateInfo,
        force: Boolean = false,
        onProgress: (Int) -> Unit,
    ): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            // Unless forced, a valid existing file is reused, and its metadata is rewritten so
            // cachedDownloadedUpdate can find it later.
            if (!force) findDownloaded(update)?.let { existing ->
                saveCachedMetadata(update)
                onProgress(100)
                return@runCatching existing
            }

            val directory = updatesDirectory()
            val target = updateFile(update)
            // Bytes go to a separate .partial file, so an interrupted transfer never leaves an
            // incomplete file under the final name. Any leftover from an earlier attempt is
            // deleted first.
            val partial = File(directory, "${target.name}.partial").apply { delete() }
            if (force) target.delete()

            // The cast throws for a non-HTTPS URL, and runCatching turns that into a failed
            // Result.
            val connection = URL(update.apkUrl).openConnection() as HttpsURLConnection
            try {
                connection.apply {
                    requestMethod = "GET"
                    connectTimeout = UpdateConfig.CONNECT_TIMEOUT_MILLIS
                    readTimeout = 60_000
                    useCaches = false
                    setRequestProperty("Accept", "application/vnd.android.package-archive,*/*")
                    setRequestProperty("User-Agent", "TelsaRa-Android-Updater")
                }
                val code = connection.responseCode
                if (code !in 200..299) error("تعذر تنزيل التحديث. رمز الخادم: $code")
                // This is -1 when the server sends no length; in that case only the final 100 is
                // reported.
                val totalBytes = connection.contentLengthLong
                connection.inputStream.use { input ->
                    partial.outputStream().buffered().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var downloaded = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            if (totalBytes > 0L) {
                                // For example, 512,000 of 2,048,000 bytes gives 25. coerceIn caps
                                // the value if the server sends more than it declared.
                                onProgress(((downloaded * 100L) / totalBytes).toInt().coerceIn(0, 100))
                            }
                        }
                    }
                }
                if (partial.length() <= 0L) error("ملف التحديث الذي تم تنزيله فارغ.")
                // The hash is checked before renaming, so a mismatched download stays a .partial
                // file that the next attempt deletes.
                verifySha256(partial, update.sha256)
                target.delete()
                // If renameTo fails, copying and then deleting the partial reaches the same end
                // state.
                if (!partial.renameTo(target)) {
                    partial.copyTo(target, overwrite = true)
                    partial.delete()
                }
                // Identity is read from the finished file; on a mismatch the file is deleted and
                // the exception rethrown so the Result fails.
                try {
                    verifyPackageIdentity(target, update)
                } catch (e: Exception) {
                    target.delete()
                    throw e
                }
                // Metadata is saved only after every check has passed.
                saveCachedMetadata(update)
                onProgress(100)
                target
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * When this is false, unknownSourcesSettingsIntent opens the screen where the user can allow
     * installs from this app.
     */
    fun canInstallPackages(): Boolean = context.packageManager.canRequestPackageInstalls()

    fun unknownSourcesSettingsIntent(): Intent {
        return Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
    }

    fun installIntent(apkFile: File): Intent {
        // The authority must match a FileProvider the app declares over the updates directory. The
        // read grant lets the installer open the private file.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apkFile)
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    /**
     * The file to delete is found from the stored version name alone. Parse errors are swallowed,
     * so the record is still removed.
     */
    fun clearCachedUpdate(deleteFile: Boolean) {
        if (deleteFile) {
            preferences.getString(KEY_CACHED_UPDATE, null)?.let { serialized ->
                runCatching {
                    val versionName = JSONObject(serialized).optString("version_name").takeIf(String::isNotBlank)
                    if (versionName != null) File(updatesDirectory(), fileNameFor(versionName)).delete()
                }
            }
        }
        preferences.edit().remove(KEY_CACHED_UPDATE).apply()
    }

    /**
     * Creates the directory on each call if it is missing, so callers can write into it directly.
     */
    private fun updatesDirectory(): File = File(context.filesDir, "updates").apply { mkdirs() }

    private fun updateFile(update: AppUpdateInfo): File = File(updatesDirectory(), fileNameFor(update.versionName))

    private fun fileNameFor(versionName: String): String {
        // For example, "1.2 beta/3" gives "TelsaRa-1.2_beta_3.apk". Names that differ only in
        // replaced characters share one file.
        val safeVersion = versionName.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return "TelsaRa-$safeVersion.apk"
    }

    private fun saveCachedMetadata(update: AppUpdateInfo) {
        val notes = JSONArray()
        update.notes.forEach(notes::put)
        preferences.edit().putString(
            KEY_CACHED_UPDATE,
            JSONObject()
                .put("version_code", update.versionCode)
                .put("version_name", update.versionName)
                .put("apk_url", update.apkUrl)
                .put("sha256", update.sha256.orEmpty())
                .put("mandatory", update.mandatory)
                .put("notes", notes)
                .toString(),
        ).apply()
    }

    /**
     * Entries are trimmed and blank ones dropped; a missing array gives an empty list.
     */
    private fun parseNotes(array: JSONArray?): List<String> = buildList {
        if (array == null) return emptyList()
        for (index in 0 until array.length()) {
            array.optString(index).trim().takeIf(String::isNotBlank)?.let(::add)
        }
    }

    private fun isShaValid(file: File, expected: String?): Boolean = runCatching { verifySha256(file, expected) }.isSuccess

    private fun isPackageValid(file: File, update: AppUpdateInfo): Boolean {
        return runCatching { verifyPackageIdentity(file, update) }.isSuccess
    }

    /**
     * Requires the archive's package name to equal this app's and its version code and name to
     * equal the published update exactly. An unreadable archive or any mismatch throws.
     */
    private fun verifyPackageIdentity(file: File, update: AppUpdateInfo) {
        val info = context.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
            ?: error("تعذر قراءة معلومات ملف التحديث. لم يتم فتح التثبيت.")
        // longVersionCode is available from API 28; older versions use the deprecated int field.
        val packageVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION") info.versionCode
        }
        val packageVersionName = info.versionName.orEmpty()

        if (info.packageName != context.packageName) error("ملف التحديث لا يخص تطبيق هيروبوت.")
        if (packageVersionCode != update.versionCode) error("ملف التحديث لا يطابق الإصدار المنشور. أعد المحاولة لاحقاً.")
        if (packageVersionName != update.versionName) error("ملف التحديث لا يطابق الإصدار المنشور. أعد المحاولة لاحقاً.")
    }

    private fun verifySha256(file: File, expected: String?) {
        // With no expected hash the check passes, so only size and package identity guard the
        // file.
        if (expected.isNullOrBlank()) return
        // Accepts upper case, surrounding spaces and an optional "sha256:" prefix; for example, "
        // SHA256:AB12 " becomes "ab12".
        val normalized = expected.trim().lowercase(Locale.ROOT).removePrefix("sha256:").trim()
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving a 64-character string to compare.
        val actual = digest.digest().joinToString(separator = "") { "%02x".format(it) }
        if (actual != normalized) error("فشل التحقق من سلامة ملف التحديث. لم يتم فتح ملف التثبيت.")
    }

    private companion object {
        const val PREFERENCES_NAME = "telsara_update_cache"
        const val KEY_CACHED_UPDATE = "cached_update"
    }
}
