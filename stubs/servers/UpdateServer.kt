// Stand-in for the update server (license.appvendor.example/api/mobile-tool/app-updates): answers the
// newest release of stubs/data/releases.json for the asked platform and app id, with the real size
// and SHA-256 of its package, and serves the package (an APK made by stubs/build-stubs.sh) from
// <stubs.dir>/update/.
package stubs

import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class UpdateServer {
    private val published = mutableListOf<JSONObject>()

    /** When set, packages are served with one byte changed, so their SHA-256 no longer matches. */
    @Volatile
    var tamper = false

    @Synchronized
    fun reset() {
        published.clear()
        tamper = false
    }

    /** Adds an android release of [appId] whose package is [file] in <stubs.dir>/update/. */
    @Synchronized
    fun publish(appId: String, versionCode: Int, versionName: String, file: String) {
        published += JSONObject().put("platform", "android").put("app_id", appId).put("version_code", versionCode)
            .put("version_name", versionName).put("package_file", file).put("notes", JSONArray())
    }

    fun handle(call: Call, path: String) {
        if (call.method != "GET") return call.methodNotAllowed()
        when {
            path == "/latest" -> latest(call)
            path.startsWith("/packages/") -> {
                val file = File(packagesDir(), path.removePrefix("/packages/"))
                if (file.parentFile != packagesDir() || !file.isFile) return call.notFound()
                val bytes = file.readBytes()
                if (tamper) bytes[bytes.size / 2] = (bytes[bytes.size / 2].toInt() xor 1).toByte()
                call.bytes(200, bytes, "application/vnd.android.package-archive")
            }
            else -> call.notFound()
        }
    }

    private fun latest(call: Call) {
        val platform = call.query["platform"].orEmpty()
        val appId = call.query["app_id"].orEmpty()
        if (platform.isEmpty() || appId.isEmpty()) return call.missing(listOf("platform", "app_id").filter { call.query[it].isNullOrEmpty() })
        val releases = StubServers.readData("releases.json").getJSONArray("releases").objects() + synchronized(this) { published.toList() }
        val newest = releases.filter { it.text("platform") == platform && it.text("app_id") == appId }
            .maxByOrNull { it.getInt("version_code") }
            ?: return call.json(404, JSONObject().put("error_code", "NOT_FOUND").put("message", "No release for $platform/$appId."))
        val current = call.query["version_code"]?.toIntOrNull() ?: 0
        val file = File(packagesDir(), newest.text("package_file"))
        val update = JSONObject()
            .put("available", newest.getInt("version_code") > current)
            .put("version_code", newest.getInt("version_code"))
            .put("version_name", newest.text("version_name"))
            .put("apk_url", "https://license.appvendor.example/api/mobile-tool/app-updates/packages/${file.name}")
            .put("sha256", sha256(file))
            .put("size", file.length())
            .put("mandatory", newest.optBoolean("mandatory", false))
            .put("notes", newest.optJSONArray("notes") ?: JSONArray())
            .put("published_at", newest.optString("published_at"))
        call.json(200, JSONObject().put("available", update.getBoolean("available")).put("update", update))
    }

    private fun packagesDir() = File(StubServers.stubsDir, "update").absoluteFile

    private fun sha256(file: File): String =
        MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
}
