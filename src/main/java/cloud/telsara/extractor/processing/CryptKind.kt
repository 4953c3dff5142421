/*
 * Declares the two backup encryption formats and the header values parseHeader extracts for
 * decryption.
 */
package cloud.telsara.extractor.processing

/**
 * The encryption format a backup's header declares; its file name is not consulted.
 */
enum class CryptKind {
    CRYPT14,
    CRYPT15
}

/**
 * What BackupCrypto.parseHeader reads: the kind, the AES-GCM IV, and the offset at which the
 * encrypted payload starts.
 */
class BackupHeader(
    val kind: CryptKind,
    val iv: ByteArray,
    val dataOffset: Int
)
