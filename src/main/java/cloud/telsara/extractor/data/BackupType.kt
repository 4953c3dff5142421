/*
 * Backup formats recognised by extension, each with a label for display.
 */
package cloud.telsara.extractor.data

enum class BackupType(
    val displayName: String
) {
    CRYPT14("crypt14"),
    CRYPT15("crypt15"),
    UNSUPPORTED("غير مدعوم")
}
