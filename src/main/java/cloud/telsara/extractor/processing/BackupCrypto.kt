/*
 * Decrypts WhatsApp crypt14 and crypt15 backups. parseHeader reads the kind, the IV and the
 * payload offset from the protobuf prefix, deriveBackupEncryptionKey turns a crypt15 root key into
 * the AES key, and decryptToFile streams the payload through a hand-built GCM. GcmDecryptor makes
 * the CTR keystream with a raw AES block function and feeds every ciphertext block to GHash, whose
 * Shoup tables drive the authentication multiply. parseHeader and decryptToFile each open a fresh
 * stream, so openInput must yield the same bytes from the start every time. Tag and optional MD5
 * trailer are told apart only after the last byte is read.
 */
package cloud.telsara.extractor.processing

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * WhatsApp .crypt14 and .crypt15 backups. A file starts with one byte giving the size of a
 * protobuf prefix, then an optional 0x01 byte (present in message stores), then the prefix. The
 * prefix holds the IV: in field 3 (field 1 inside) for crypt15, in field 2 (field 5 inside) for
 * crypt14. The AES-256-GCM payload follows, then the 16-byte tag and, in message stores, the MD5
 * of everything before it. The payload is a zlib stream of the SQLite database.
 *
 * GCM is done here on AES blocks, so a large backup streams through in fixed memory and any
 * IV length works with every security provider.
 */
object BackupCrypto {

    /**
     * 32 bytes: the root key length, the AES-256 key length and the length of the zero HKDF salt.
     */
    private const val KEY_SIZE = 32
    private const val TAG_SIZE = 16
    /**
     * A message-store trailer: the 16-byte tag followed by a 16-byte MD5.
     */
    private const val TRAILER_SIZE = 32
    /**
     * The most new bytes one read brings in; the read buffer is this plus TRAILER_SIZE.
     */
    private const val BUFFER_SIZE = 64 * 1024
    private const val FEATURE_FLAG = 0x01

    /**
     * Whitespace is ignored. Anything other than 64 hex digits is an INVALID_KEY error.
     */
    fun parseHexKey(keyText: String): ByteArray {
        // Lets keys pasted across lines or in spaced groups parse.
        val clean = keyText.filterNot(Char::isWhitespace)
        if (clean.length != KEY_SIZE * 2 || !clean.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
            throw ExtractionException(
                "مفتاح التشفير غير صالح. يجب أن يتكون من 64 خانة بالنظام الست عشري.",
                ExtractionErrorCode.INVALID_KEY
            )
        }
        // Each pair of hex digits is one byte, high digit first: "0aFF" gives 0x0A, then 0xFF
        // (stored as -1 in a signed Byte).
        return ByteArray(KEY_SIZE) { index -> clean.substring(index * 2, index * 2 + 2).toInt(16).toByte() }
    }

    /**
     * Reads only the header from a fresh stream. A header that declares neither kind is an
     * INVALID_DATABASE error.
     */
    fun parseHeader(openInput: () -> InputStream): BackupHeader {
        openInput().use { input ->
            val prefixSize = input.read()
            if (prefixSize <= 0) throw unsupportedBackup()
            // offset counts the bytes before the prefix: 1 for the size byte, 2 when the flag byte
            // follows it.
            var offset = 1
            var first = input.read()
            // A 0x01 right after the size byte is taken as the flag, and the prefix then starts at
            // the next byte.
            if (first == FEATURE_FLAG) {
                offset++
                first = input.read()
            }
            // Catches a stream that ends right after the size byte or after the flag.
            if (first < 0) throw unsupportedBackup()
            val prefix = ByteArray(prefixSize)
            prefix[0] = first.toByte()
            // The first prefix byte was already consumed, so only prefixSize - 1 more are needed;
            // a shorter file is rejected.
            if (!input.readFully(prefix, 1, prefixSize - 1)) throw unsupportedBackup()

            // Fields nest: field 3 of the prefix is itself a message whose field 1 is the IV.
            val crypt15Iv = protobufField(prefix, 3)?.let { protobufField(it, 1) }
            val crypt14Iv = protobufField(prefix, 2)?.let { protobufField(it, 5) }
            // crypt15 is tried first, and an empty IV counts as absent.
            val (kind, iv) = when {
                crypt15Iv != null && crypt15Iv.isNotEmpty() -> CryptKind.CRYPT15 to crypt15Iv
                crypt14Iv != null && crypt14Iv.isNotEmpty() -> CryptKind.CRYPT14 to crypt14Iv
                else -> throw unsupportedBackup()
            }
            // Example: size byte 0x20 with the flag gives dataOffset 2 + 32 = 34, where the
            // payload begins.
            return BackupHeader(kind, iv, offset + prefixSize)
        }
    }

    /**
     * The crypt15 key: HKDF-SHA256 of the 64-hex root key with a zero salt and the info text
     * "backup encryption".
     */
    fun deriveBackupEncryptionKey(rootKey: ByteArray): ByteArray {
        // Extract step: HMAC keyed with 32 zero bytes over the root key gives the pseudo-random
        // key.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(ByteArray(KEY_SIZE), "HmacSHA256"))
        val pseudoRandomKey = mac.doFinal(rootKey)
        // Expand step: one HMAC block over the info text and counter byte 1 already yields the 32
        // bytes an AES-256 key needs, so no second block is computed.
        mac.init(SecretKeySpec(pseudoRandomKey, "HmacSHA256"))
        mac.update("backup encryption".toByteArray(Charsets.US_ASCII))
        mac.update(1.toByte())
        // SecretKeySpec keeps its own copy of the key bytes, so clearing this array after init
        // leaves the running HMAC intact.
        pseudoRandomKey.fill(0)
        return mac.doFinal()
    }

    /**
     * Writes the decrypted (still compressed) payload to encryptedDatabase. onProgress gets 0..100
     * over the bytes read when totalBytes is known. A key that does not match the GCM tag throws
     * AEADBadTagException, after the whole payload was read.
     */
    fun decryptToFile(
        openInput: () -> InputStream,
        totalBytes: Long?,
        encryptedDatabase: File,
        encryptionKey: ByteArray,
        header: BackupHeader,
        onProgress: (Int) -> Unit = {},
        checkCancelled: () -> Unit = {}
    ) {
        // ECB without padding serves as the raw AES block function; GCM decryption only ever
        // encrypts counter blocks, hence encrypt mode.
        val aes = Cipher.getInstance("AES/ECB/NoPadding")
        aes.init(Cipher.ENCRYPT_MODE, SecretKeySpec(encryptionKey, "AES"))
        val gcm = GcmDecryptor(aes, header.iv)
        // The MD5 covers every byte of the file before the checksum itself, header included.
        val trailerDigest = MessageDigest.getInstance("MD5")
        // An unknown or non-positive size gives null, which turns progress off and avoids dividing
        // by zero.
        val total = totalBytes?.takeIf { it > 0 }

        openInput().use { input ->
            encryptedDatabase.outputStream().buffered(BUFFER_SIZE).use { output ->
                val headerBytes = ByteArray(header.dataOffset)
                if (!input.readFully(headerBytes, 0, headerBytes.size)) throw unsupportedBackup()
                trailerDigest.update(headerBytes)

                // The last 32 bytes read are held back until the end, since they may be the
                // trailer rather than payload.
                val buffer = ByteArray(BUFFER_SIZE + TRAILER_SIZE)
                var held = 0
                // Counted from the file start, so percentages refer to the whole file.
                var readBytes = header.dataOffset.toLong()
                var lastPercent = -1
                while (true) {
                    checkCancelled()
                    // New bytes land after the held ones; with the buffer 32 bytes larger than
                    // BUFFER_SIZE, one read brings at most 64 KiB.
                    val count = input.read(buffer, held, buffer.size - held)
                    if (count < 0) break
                    held += count
                    readBytes += count
                    // Example: 32 held and 65,536 read gives 65,568 held; 65,536 are hashed and
                    // decrypted, and the last 32 move to the front.
                    if (held > TRAILER_SIZE) {
                        val release = held - TRAILER_SIZE
                        trailerDigest.update(buffer, 0, release)
                        gcm.update(buffer, 0, release, output)
                        System.arraycopy(buffer, release, buffer, 0, TRAILER_SIZE)
                        held = TRAILER_SIZE
                    }
                    if (total != null) {
                        // readBytes * 100 runs in Long; coerceIn keeps a totalBytes smaller than
                        // the file from reporting past 100.
                        val percent = (readBytes * 100 / total).toInt().coerceIn(0, 100)
                        if (percent != lastPercent) {
                            lastPercent = percent
                            onProgress(percent)
                        }
                    }
                }
                // Fewer than 16 bytes after the header means there is not even a tag.
                if (held < TAG_SIZE) throw unsupportedBackup()

                // With a checksum the trailer is tag + MD5 of all before the MD5; without one the
                // held bytes before the last 16 are payload and the tag comes last.
                val withChecksum = held == TRAILER_SIZE && run {
                    // The tag enters the MD5 only inside this check, since it belongs in that
                    // digest solely when a checksum follows it.
                    trailerDigest.update(buffer, 0, TAG_SIZE)
                    MessageDigest.isEqual(trailerDigest.digest(), buffer.copyOfRange(TAG_SIZE, TRAILER_SIZE))
                }
                // Without a checksum and 32 held, bytes 0..15 are still payload and the tag is
                // bytes 16..31; with one, all payload was already released and the tag starts at
                // 0.
                val tagStart = if (withChecksum) 0 else held - TAG_SIZE
                // With tagStart 0 this passes no bytes; otherwise it decrypts the last held
                // payload before finish.
                gcm.update(buffer, 0, tagStart, output)
                val tag = buffer.copyOfRange(tagStart, tagStart + TAG_SIZE)
                // finish must follow the last update, since it pads and hashes the final partial
                // block and the lengths. When this throws, encryptedDatabase already holds every
                // byte written so far.
                if (!MessageDigest.isEqual(gcm.finish(output), tag)) {
                    throw AEADBadTagException("The backup does not match this key.")
                }
            }
        }
    }

    /**
     * Builds the exception rather than throwing it, so call sites write throw unsupportedBackup().
     */
    private fun unsupportedBackup() = ExtractionException(
        "ملف النسخة الاحتياطية تالف أو بصيغة غير مدعومة.",
        ExtractionErrorCode.INVALID_DATABASE
    )

    /**
     * Returns the bytes of the first length-delimited field with this number, or null when it is
     * absent or the message is malformed.
     */
    private fun protobufField(message: ByteArray, fieldNumber: Int): ByteArray? {
        // position is shared with varint(), which advances it as it reads.
        var position = 0
        // Reads a base-128 varint, low 7 bits first, a set high bit meaning more follow: 0xAC 0x02
        // gives 0x2C + 2 × 128 = 300. Returns null when the message ends mid-value or the value
        // runs past 64 bits.
        fun varint(): Long? {
            var result = 0L
            var shift = 0
            while (position < message.size && shift < 64) {
                val byte = message[position++].toInt() and 0xFF
                result = result or ((byte and 0x7F).toLong() shl shift)
                if (byte and 0x80 == 0) return result
                shift += 7
            }
            return null
        }
        while (position < message.size) {
            // A key packs the field number above three wire-type bits: 0x1A is field 3, type 2.
            val key = varint() ?: return null
            // Each wire type sets how far to skip: a varint is consumed while read, types 1 and 5
            // are fixed 8 and 4 bytes, and groups or unknown types stop the parse.
            val skip = when ((key and 7).toInt()) {
                0 -> {
                    varint() ?: return null
                    0L
                }
                1 -> 8L
                2 -> {
                    val length = varint() ?: return null
                    // A varint above Long.MAX_VALUE comes out negative, hence the first check; the
                    // second keeps copyOfRange inside the message.
                    if (length < 0 || length > message.size - position) return null
                    // Only the first matching field is returned; later repeats are never reached.
                    if ((key ushr 3).toInt() == fieldNumber) {
                        return message.copyOfRange(position, position + length.toInt())
                    }
                    length
                }
                5 -> 4L
                else -> return null
            }
            // A fixed-width field running past the end makes the message malformed.
            if (skip > message.size - position) return null
            position += skip.toInt()
        }
        return null
    }

    /**
     * read may return fewer bytes than asked, so this loops; false means the stream ended first.
     */
    private fun InputStream.readFully(target: ByteArray, offset: Int, length: Int): Boolean {
        var done = 0
        while (done < length) {
            val count = read(target, offset + done, length - done)
            if (count < 0) return false
            done += count
        }
        return true
    }

    /**
     * AES-GCM decryption: CTR keystream from the block cipher, GHASH over the ciphertext. No
     * additional authenticated data is used.
     */
    private class GcmDecryptor(private val aes: Cipher, iv: ByteArray) {
        /**
         * The hash subkey H is the AES encryption of the all-zero block.
         */
        private val ghash = GHash(aes.doFinal(ByteArray(16)))
        /**
         * J0, the pre-counter block; its AES encryption masks the final tag.
         */
        private val preCounter: ByteArray
        /**
         * The low 32 bits of J0, incremented before each keystream block, so data starts at J0 +
         * 1.
         */
        private var counter: Int
        /**
         * Holds ciphertext left over from an update that did not fill a block, until the next
         * update or finish.
         */
        private val partial = ByteArray(16)
        private var partialSize = 0
        /**
         * Counted in bytes; finish turns it into bits for the length block.
         */
        private var ciphertextLength = 0L
        /**
         * Scratch arrays grown to the largest batch seen and reused, so steady 64 KiB updates need
         * no new scratch arrays.
         */
        private var counters = ByteArray(0)
        private var keystream = ByteArray(0)

        init {
            // A 12-byte IV becomes the IV followed by the 32-bit value 1.
            preCounter = if (iv.size == 12) {
                iv + byteArrayOf(0, 0, 0, 1)
            } else {
                // Any other length is hashed: GHASH of the IV zero-padded to whole blocks, then a
                // block holding 0 and the IV length in bits. A separate GHash keeps this out of
                // the payload hash.
                val ivHash = GHash(aes.doFinal(ByteArray(16)))
                // Rounds up to 16: a 16-byte IV stays 16, a 20-byte one becomes 32.
                val padded = iv.copyOf((iv.size + 15) / 16 * 16)
                for (offset in padded.indices step 16) ivHash.block(padded, offset)
                ivHash.block(lengthBlock(0L, iv.size * 8L), 0)
                ivHash.result()
            }
            // Big-endian read of bytes 12..15.
            counter = (preCounter[12].toInt() and 0xFF shl 24) or (preCounter[13].toInt() and 0xFF shl 16) or
                (preCounter[14].toInt() and 0xFF shl 8) or (preCounter[15].toInt() and 0xFF)
        }

        fun update(data: ByteArray, offset: Int, length: Int, output: OutputStream) {
            var position = offset
            val end = offset + length
            // Bytes left from the previous call are completed first, since blocks must be hashed
            // and decrypted whole and in order.
            if (partialSize > 0) {
                val take = minOf(16 - partialSize, length)
                System.arraycopy(data, position, partial, partialSize, take)
                partialSize += take
                position += take
                // take equaled length here, so nothing of this call remains.
                if (partialSize < 16) return
                decryptBlocks(partial, 0, 16, output)
                partialSize = 0
            }
            // Rounds down to whole blocks: 37 bytes left gives 32 decrypted now and 5 kept.
            val full = (end - position) / 16 * 16
            if (full > 0) {
                decryptBlocks(data, position, full, output)
                position += full
            }
            if (position < end) {
                System.arraycopy(data, position, partial, 0, end - position)
                partialSize = end - position
            }
        }

        /**
         * Writes the last partial block and returns the computed tag.
         */
        fun finish(output: OutputStream): ByteArray {
            if (partialSize > 0) {
                val size = partialSize
                // GHASH needs a full block, so the tail is zero-padded for hashing only;
                // ciphertextLength gets just the real bytes.
                partial.fill(0, size, 16)
                ghash.block(partial, 0)
                ciphertextLength += size
                val stream = aes.doFinal(nextCounter())
                // Only the first size keystream bytes are used; the rest are dropped.
                for (index in 0 until size) partial[index] = (partial[index].toInt() xor stream[index].toInt()).toByte()
                output.write(partial, 0, size)
                partialSize = 0
            }
            // Length block: 0 bits of additional data, then the ciphertext length in bits.
            ghash.block(lengthBlock(0L, ciphertextLength * 8), 0)
            // Tag = E(J0) xor GHASH. A second call to finish would hash the length block again and
            // give another result.
            val mask = aes.doFinal(preCounter)
            val hash = ghash.result()
            return ByteArray(16) { index -> (mask[index].toInt() xor hash[index].toInt()).toByte() }
        }

        private fun decryptBlocks(data: ByteArray, offset: Int, length: Int, output: OutputStream) {
            // Buffers only grow; a smaller batch uses the front of them.
            if (counters.size < length) {
                counters = ByteArray(length)
                keystream = ByteArray(length)
            }
            for (blockStart in 0 until length step 16) {
                // GCM authenticates ciphertext, so each input block is hashed before it is XORed
                // with keystream; data itself is never modified.
                ghash.block(data, offset + blockStart)
                nextCounter().copyInto(counters, blockStart)
            }
            // One AES call encrypts all counter blocks of the batch.
            aes.update(counters, 0, length, keystream, 0)
            for (index in 0 until length) {
                // The keystream array is overwritten with the plaintext, which is what gets
                // written.
                keystream[index] = (keystream[index].toInt() xor data[offset + index].toInt()).toByte()
            }
            output.write(keystream, 0, length)
            ciphertextLength += length
        }

        // Only the last 32 bits count up, and they wrap, as GCM's inc32 does.
        private fun nextCounter(): ByteArray {
            // Each call returns a fresh copy of J0, so counter blocks copied into a batch do not
            // share storage.
            counter++
            return preCounter.copyOf().also { block ->
                block[12] = (counter ushr 24).toByte()
                block[13] = (counter ushr 16).toByte()
                block[14] = (counter ushr 8).toByte()
                block[15] = counter.toByte()
            }
        }

        /**
         * Two 64-bit values, each big-endian, the layout of GCM length blocks.
         */
        private fun lengthBlock(first: Long, second: Long): ByteArray = ByteArray(16).also { block ->
            for (index in 0 until 8) {
                block[index] = (first ushr (56 - 8 * index)).toByte()
                block[8 + index] = (second ushr (56 - 8 * index)).toByte()
            }
        }
    }

    /**
     * GHASH in GF(2^128) with Shoup's 4-bit tables: each block is folded in as Z = (Z xor X) * H.
     */
    private class GHash(h: ByteArray) {
        /**
         * Entry n holds H times the 4-bit polynomial n in GCM's reflected bit order, split into
         * high and low 64 bits.
         */
        private val tableHigh = LongArray(16)
        private val tableLow = LongArray(16)
        /**
         * The running hash Z, starting at zero.
         */
        private var zHigh = 0L
        private var zLow = 0L

        init {
            var vHigh = h.longAt(0)
            var vLow = h.longAt(8)
            // Index 8 (binary 1000) is H itself, because GCM puts the lowest power of x in the
            // highest bit.
            tableHigh[8] = vHigh
            tableLow[8] = vLow
            var index = 4
            // Indexes 4, 2 and 1 become H times x, x² and x³: each step is a one-bit right shift,
            // folding REDUCTION into the top when a 1 falls off the low end.
            while (index > 0) {
                val carry = if (vLow and 1L != 0L) REDUCTION else 0L
                vLow = (vLow ushr 1) or (vHigh shl 63)
                vHigh = (vHigh ushr 1) xor carry
                tableHigh[index] = vHigh
                tableLow[index] = vLow
                index = index shr 1
            }
            var power = 2
            // Multiplication distributes over XOR, so the other entries are sums: 3 = 2 xor 1,
            // then 5..7 from 4, then 9..15 from 8. Entry 0 stays zero.
            while (power < 16) {
                for (low in 1 until power) {
                    tableHigh[power + low] = tableHigh[power] xor tableHigh[low]
                    tableLow[power + low] = tableLow[power] xor tableLow[low]
                }
                power = power shl 1
            }
        }

        fun block(data: ByteArray, offset: Int) {
            // Z xor X is formed first; its product with H becomes the new Z.
            val xHigh = zHigh xor data.longAt(offset)
            val xLow = zLow xor data.longAt(offset + 8)
            var high = 0L
            var low = 0L
            // Horner's rule over the 32 nibbles, from the last byte's low nibble to the first
            // byte's high nibble, multiplying the accumulator by x⁴ between nibbles.
            for (byteIndex in 15 downTo 0) {
                // Picks byte byteIndex in big-endian order: 0 is the top byte of xHigh, 15 the
                // bottom byte of xLow.
                val byte = (if (byteIndex < 8) xHigh ushr (8 * (7 - byteIndex)) else xLow ushr (8 * (15 - byteIndex))).toInt() and 0xFF
                for (half in 0..1) {
                    val nibble = if (half == 0) byte and 0xF else byte ushr 4
                    // No shift before the very first nibble, since the accumulator is still zero.
                    if (byteIndex != 15 || half != 0) {
                        // The four bits shifted out are reduced through REMAINDERS, placed in the
                        // top 16 bits.
                        val remainder = (low and 0xF).toInt()
                        low = (low ushr 4) or (high shl 60)
                        high = (high ushr 4) xor (REMAINDERS[remainder] shl 48)
                    }
                    high = high xor tableHigh[nibble]
                    low = low xor tableLow[nibble]
                }
            }
            zHigh = high
            zLow = low
        }

        /**
         * Z as 16 big-endian bytes; reading it leaves the state unchanged.
         */
        fun result(): ByteArray = ByteArray(16) { index ->
            (if (index < 8) zHigh ushr (56 - 8 * index) else zLow ushr (120 - 8 * index)).toByte()
        }

        /**
         * Big-endian: the byte at offset is the most significant.
         */
        private fun ByteArray.longAt(offset: Int): Long {
            var value = 0L
            for (index in 0 until 8) value = (value shl 8) or (this[offset + index].toLong() and 0xFF)
            return value
        }

        private companion object {
            const val REDUCTION = -0x1f00000000000000L // 0xE100000000000000
            val REMAINDERS = longArrayOf(
                0x0000, 0x1C20, 0x3840, 0x2460, 0x7080, 0x6CA0, 0x48C0, 0x54E0,
                0xE100, 0xFD20, 0xD940, 0xC560, 0x9180, 0x8DA0, 0xA9C0, 0xB5E0
            )
        }
    }
}
