/*
 * Builds a BackupFile from a content URI by querying the provider for its display name and size,
 * then typing it by name.
 */
package cloud.telsara.extractor.data

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns

object DocumentMetadataReader {

    fun read(
        contentResolver: ContentResolver,
        uri: Uri
    ): BackupFile {
        val projection = arrayOf(
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE
        )

        // Kept when the query returns null, has no row, lacks the column or holds a null name; it
        // has no backup extension, so the type is UNSUPPORTED.
        var fileName = "ملف غير معروف"
        var sizeBytes: Long? = null

        contentResolver.query(
            uri,
            projection,
            null,
            null,
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)

                // getColumnIndex gives -1 when the provider omits the column.
                if (nameIndex >= 0) {
                    fileName = cursor.getString(nameIndex) ?: fileName
                }

                // A null size is left as null rather than read as 0 by getLong.
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                    sizeBytes = cursor.getLong(sizeIndex)
                }
            }
        }

        val type = BackupTypeDetector.fromFileName(fileName)

        return BackupFile(
            uri = uri,
            name = fileName,
            sizeBytes = sizeBytes,
            type = type
        )
    }
}
