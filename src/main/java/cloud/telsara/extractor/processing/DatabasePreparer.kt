/*
 * Inflates the decrypted payload into databaseFile in 64 KiB chunks, then checks that the result
 * begins with the SQLite file header. Either failure deletes the output before raising
 * INVALID_DATABASE.
 */
package cloud.telsara.extractor.processing

import java.io.File
import java.io.IOException
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream

/**
 * Inflates the decrypted zlib payload into the SQLite file the extractor opens.
 */
object DatabasePreparer {

    private const val BUFFER_SIZE = 64 * 1024
    /**
     * The 16-byte string every SQLite 3 database starts with, trailing NUL included.
     */
    private val sqliteHeader = "SQLite format 3\u0000".toByteArray(Charsets.US_ASCII)

    /**
     * Bad zlib data, or output that does not start with the SQLite header, is an
     * INVALID_DATABASE error; the partial database file is then removed.
     */
    fun prepare(payloadFile: File, databaseFile: File, checkCancelled: () -> Unit = {}) {
        // A supplied Inflater is not ended when the stream closes, so finally ends it to free its
        // native memory.
        val inflater = Inflater()
        try {
            InflaterInputStream(payloadFile.inputStream().buffered(BUFFER_SIZE), inflater, BUFFER_SIZE).use { input ->
                databaseFile.outputStream().buffered(BUFFER_SIZE).use { output ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        checkCancelled()
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                    }
                }
            }
        } catch (e: IOException) {
            // Corrupt or truncated zlib data surfaces as an IOException from read, so the partial
            // file is removed.
            databaseFile.delete()
            throw ExtractionException("تعذر فك ضغط قاعدة بيانات واتساب.", ExtractionErrorCode.INVALID_DATABASE, e)
        } finally {
            inflater.end()
        }

        // Read back from the written file, so the check sees exactly what was stored.
        val start = ByteArray(sqliteHeader.size)
        var read = 0
        databaseFile.inputStream().use { input ->
            while (read < start.size) {
                val count = input.read(start, read, start.size - read)
                if (count < 0) break
                read += count
            }
        }
        // A file shorter than 16 bytes fails as well.
        if (read < start.size || !start.contentEquals(sqliteHeader)) {
            databaseFile.delete()
            throw ExtractionException(
                "الملف بعد فك التشفير ليس قاعدة بيانات واتساب صالحة.",
                ExtractionErrorCode.INVALID_DATABASE
            )
        }
    }
}
