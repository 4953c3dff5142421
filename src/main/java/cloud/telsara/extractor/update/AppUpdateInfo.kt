/*
 * Describes a newer build offered by the server: its version, APK link, optional checksum,
 * mandatory flag and notes.
 */
package cloud.telsara.extractor.update

data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String?,
    val mandatory: Boolean,
    val notes: List<String>,
)
