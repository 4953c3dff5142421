/*
 * write builds a backup in a fixed order: createDatabase fills a temporary SQLite file, deflate
 * compresses its bytes, and encrypt wraps them in the crypt15 or crypt14 layout. The Backup it
 * returns lists the numbers, groups and labels that the inserted rows should produce, so a change
 * to createDatabase needs the matching change to those expected sets. encrypt and deflate are
 * public, so tests can also build payloads that are not databases.
 */
package cloud.telsara.extractor.testing

import android.database.sqlite.SQLiteDatabase
import cloud.telsara.extractor.processing.CryptKind
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.DeflaterOutputStream
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Makes WhatsApp-shaped backups for tests (needs Robolectric for android.database.sqlite).
 *
 * The database has the tables WhatsAppDatabaseExtractor reads: jid, chat, jid_map,
 * group_participant_user, labels and labeled_jid. It holds two individual chats, one group (a
 * phone member, an "@lid" member mapped through jid_map and one left unmapped), one label, a
 * status broadcast chat, and nothing else. Encryption follows the real formats and is written
 * here independently of the app's BackupCrypto: crypt15 with the HKDF-derived key, a feature
 * byte and an MD5 trailer; crypt14 with the raw key, no feature byte and no MD5 trailer.
 */
object TestBackups {
    /**
     * These 64 hex characters are read two at a time by encrypt as the 32-byte root key.
     */
    const val KEY_HEX = "3b7e0f2c91a4d6e8b05c7a3f1e2d4c6b8a9f0e1d2c3b4a5968778695a4b3c2d1"

    const val GROUP_NAME = "فريق العمل"
    const val LABEL_NAME = "عملاء جدد"

    /**
     * Holds the expected results for the rows inserted by createDatabase, not values read back
     * from the file.
     */
    class Backup(
        val file: File,
        val allNumbers: Set<String>,
        val directNumbers: Set<String>,
        /** Group name to its resolved numbers. */
        val groups: Map<String, Set<String>>,
        /** Label name to its numbers. */
        val labels: Map<String, Set<String>>
    )

    /**
     * Writes msgstore.db.crypt15 (or .crypt14) into dir, encrypted for keyHex.
     */
    fun write(dir: File, kind: CryptKind = CryptKind.CRYPT15, keyHex: String = KEY_HEX): Backup {
        dir.mkdirs()
        /**
         * nanoTime keeps repeated calls in one directory from clashing. The plain file is deleted
         * once read, so only the encrypted backup remains.
         */
        val plain = File(dir, "plain-${System.nanoTime()}.db")
        createDatabase(plain)
        val payload = deflate(plain.readBytes())
        plain.delete()
        /**
         * The output name depends only on the kind, so a second write of the same kind into dir
         * replaces the first.
         */
        val file = File(dir, if (kind == CryptKind.CRYPT15) "msgstore.db.crypt15" else "msgstore.db.crypt14")
        encrypt(payload, kind, keyHex, file)
        /**
         * allNumbers holds the four phone jids: rows 1, 2 and 4, plus row 6, reached from lid row
         * 5 through jid_map. The unmapped lid and the status broadcast are left out. directNumbers
         * are the two individual chats, the group holds rows 4 and 6, and the label covers row 2.
         */
        return Backup(
            file = file,
            allNumbers = setOf("+201001234567", "+966501234567", "+967771234567", "+971501234567"),
            directNumbers = setOf("+966501234567", "+967771234567"),
            groups = mapOf(GROUP_NAME to setOf("+201001234567", "+971501234567")),
            labels = mapOf(LABEL_NAME to setOf("+966501234567"))
        )
    }

    /**
     * use closes the deflater, which finishes the zlib stream before its bytes are read.
     */
    fun deflate(data: ByteArray): ByteArray = ByteArrayOutputStream().also { out ->
        DeflaterOutputStream(out).use { it.write(data) }
    }.toByteArray()

    /**
     * Encrypts payload (normally a zlib stream) as kind into target. crypt15 uses the key derived
     * from keyHex unless useRawKey is set; crypt14 always uses the raw key.
     */
    fun encrypt(payload: ByteArray, kind: CryptKind, keyHex: String, target: File, useRawKey: Boolean = false) {
        // Each byte comes from two hex characters. A key shorter than 64 characters makes
        // substring throw, and non-hex characters throw NumberFormatException.
        val rootKey = ByteArray(32) { keyHex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        // The IV is fixed, so the output is repeatable. The same bytes go into the prefix and into
        // the GCM parameters.
        val iv = ByteArray(16) { (it * 7 + 3).toByte() }
        val out = ByteArrayOutputStream()
        val key = if (kind == CryptKind.CRYPT15) {
            // BackupPrefix { key_type = 1, c15_iv (3) { IV (1) } }
            val prefix = byteArrayOf(0x08, 0x01, 0x1a, 18, 0x0a, 16) + iv
            // The file begins with one length byte, then the feature byte for crypt15 only, then
            // the prefix bytes. The ciphertext follows.
            out.write(prefix.size)
            out.write(0x01)
            out.write(prefix)
            if (useRawKey) rootKey else hkdf(rootKey)
        } else {
            // BackupPrefix { key_type = 0, c14_cipher (2) { version, key version, salt, google id, IV (5) } }
            val cipherInfo = byteArrayOf(0x0a, 0x02, 0x08, 0x01, 0x12, 0x01, 0x32, 0x1a, 32) + ByteArray(32) { 5 } +
                byteArrayOf(0x22, 16) + ByteArray(16) { 9 } + byteArrayOf(0x2a, 16) + iv
            // cipherInfo is 9 + 32 + 2 + 16 + 2 + 16 = 77 bytes, so both its length and the
            // 81-byte prefix fit in a single length byte.
            val prefix = byteArrayOf(0x08, 0x00, 0x12, cipherInfo.size.toByte()) + cipherInfo
            out.write(prefix.size)
            out.write(prefix)
            rootKey
        }
        // GCM with a 128-bit tag appends the tag to the ciphertext in doFinal. The SunJCE provider
        // is named explicitly.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        out.write(cipher.doFinal(payload))
        // The MD5 digest covers everything written so far (header, ciphertext and tag) and is
        // appended as a 16-byte trailer.
        if (kind == CryptKind.CRYPT15) out.write(MessageDigest.getInstance("MD5").digest(out.toByteArray()))
        target.writeBytes(out.toByteArray())
    }

    /**
     * HKDF with HmacSHA256: the extract step turns the root key into a pseudorandom key, and one
     * expand block over "backup encryption" with counter 1 yields 32 bytes, enough for an AES-256
     * key.
     */
    private fun hkdf(rootKey: ByteArray): ByteArray {
        val extract = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(ByteArray(32), "HmacSHA256")) }
        val expand = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(extract.doFinal(rootKey), "HmacSHA256")) }
        return expand.doFinal("backup encryption".toByteArray() + byteArrayOf(1))
    }

    private fun createDatabase(file: File) {
        // Needs the Robolectric runtime, since android.database.sqlite is not available on a plain
        // JVM.
        val db = SQLiteDatabase.openOrCreateDatabase(file, null)
        try {
            db.execSQL("CREATE TABLE jid (_id INTEGER PRIMARY KEY, user TEXT, server TEXT, raw_string TEXT)")
            db.execSQL("CREATE TABLE chat (_id INTEGER PRIMARY KEY, jid_row_id INTEGER, subject TEXT)")
            db.execSQL("CREATE TABLE jid_map (lid_row_id INTEGER, jid_row_id INTEGER)")
            db.execSQL("CREATE TABLE group_participant_user (_id INTEGER PRIMARY KEY, group_jid_row_id INTEGER, user_jid_row_id INTEGER)")
            db.execSQL("CREATE TABLE labels (_id INTEGER PRIMARY KEY, label_name TEXT)")
            db.execSQL("CREATE TABLE labeled_jid (_id INTEGER PRIMARY KEY, label_id INTEGER, jid_row_id INTEGER)")
            // Row ids are index + 1 and given explicitly, so the chat, jid_map, participant and
            // label rows below can refer to them by number.
            listOf(
                "967771234567" to "s.whatsapp.net",
                "966501234567" to "s.whatsapp.net",
                "120363012345678901" to "g.us",
                "201001234567" to "s.whatsapp.net",
                "111122223333444" to "lid",
                "971501234567" to "s.whatsapp.net",
                "999988887777666" to "lid",
                "status" to "broadcast"
            ).forEachIndexed { index, (user, server) ->
                db.execSQL("INSERT INTO jid VALUES (?, ?, ?, ?)", arrayOf<Any>(index + 1, user, server, "$user@$server"))
            }
            // Rows 1 and 2 are individual chats and row 8 is the status broadcast chat. All three
            // have no subject.
            db.execSQL("INSERT INTO chat (jid_row_id, subject) VALUES (1, NULL), (2, NULL), (8, NULL)")
            db.execSQL("INSERT INTO chat (jid_row_id, subject) VALUES (3, ?)", arrayOf<Any>(GROUP_NAME))
            // Lid row 5 resolves to phone row 6. Lid row 7 has no mapping and stays unresolved.
            db.execSQL("INSERT INTO jid_map VALUES (5, 6)")
            // The group in row 3 gets three participants: phone row 4 and lid rows 5 and 7.
            db.execSQL("INSERT INTO group_participant_user (group_jid_row_id, user_jid_row_id) VALUES (3, 4), (3, 5), (3, 7)")
            db.execSQL("INSERT INTO labels VALUES (1, ?)", arrayOf<Any>(LABEL_NAME))
            db.execSQL("INSERT INTO labeled_jid (label_id, jid_row_id) VALUES (1, 2)")
        } finally {
            // Closing in finally ensures the database file is complete before write reads its
            // bytes, even if a statement fails.
            db.close()
        }
    }
}
