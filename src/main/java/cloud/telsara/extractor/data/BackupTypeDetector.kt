/*
 * Classifies a file name by extension, ignoring case and surrounding whitespace; " Chat.CRYPT15 "
 * gives CRYPT15.
 */
package cloud.telsara.extractor.data

object BackupTypeDetector {

    fun fromFileName(fileName: String): BackupType {
        val lowerName = fileName.trim().lowercase()

        return when {
            lowerName.endsWith(".crypt14") -> BackupType.CRYPT14
            lowerName.endsWith(".crypt15") -> BackupType.CRYPT15
            else -> BackupType.UNSUPPORTED
        }
    }
}
