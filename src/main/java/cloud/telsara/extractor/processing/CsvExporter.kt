/*
 * Writes numbers with their generated names as a two-column CSV, one CRLF-ended row per number,
 * quoting a field only when it needs it.
 */
package cloud.telsara.extractor.processing

import java.io.File

/**
 * A UTF-8 CSV (with a byte order mark, so spreadsheet programs read Arabic names) with the
 * columns Name and Phone.
 */
object CsvExporter {
    const val FILE_NAME = "telsara_contacts.csv"

    /**
     * Writes the first exportLimit numbers in the collection's order (all when null, none when
     * negative) into outputRoot, replacing an earlier file.
     */
    fun export(
        baseNumbers: Collection<String>,
        outputRoot: File,
        exportLimit: Int? = null,
        namingOptions: ContactNamingOptions = ContactNamingOptions.phoneNumber(),
        checkCancelled: () -> Unit = {}
    ): File {
        // Creates missing folders; the fixed file name means each export overwrites the last.
        outputRoot.mkdirs()
        val file = File(outputRoot, FILE_NAME)
        file.bufferedWriter(Charsets.UTF_8).use { writer ->
            writer.write("\uFEFFName,Phone\r\n")
            // Taking baseNumbers.size means no limit.
            baseNumbers.asSequence()
                .take(exportLimit?.coerceAtLeast(0) ?: baseNumbers.size)
                .forEachIndexed { index, number ->
                    if (index % 500 == 0) checkCancelled()
                    // index counts rows actually written, so custom names begin at the start
                    // number; cancellation is checked every 500 rows, the first included. A value
                    // a"b is written as "a""b".
                    writer.write("${field(namingOptions.nameFor(number, index))},${field(number)}\r\n")
                }
        }
        return file
    }

    // Quoted only when needed, with inner quotes doubled, as RFC 4180 has it.
    private fun field(value: String): String =
        if (value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
            "\"${value.replace("\"", "\"\"")}\""
        } else {
            value
        }
}
