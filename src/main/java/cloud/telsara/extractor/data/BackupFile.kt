/*
 * Describes a picked backup document; sizeBytes is null when the provider reports no size.
 */
package cloud.telsara.extractor.data

import android.net.Uri

data class BackupFile(
    val uri: Uri,
    val name: String,
    val sizeBytes: Long?,
    val type: BackupType
) {
    val isSupported: Boolean
        get() = type != BackupType.UNSUPPORTED
}
