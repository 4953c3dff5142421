/*
 * Writes each number as its own vCard, with the generated name as both formatted and structured
 * name, in a file that replaces any earlier one.
 */
package cloud.telsara.extractor.processing

import java.io.File

/**
 * vCard 3.0, one card per number with FN, N and a mobile TEL, lines ending in CRLF.
 */
object VcfExporter {
    const val FILE_NAME = "telsara_contacts.vcf"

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
        outputRoot.mkdirs()
        val file = File(outputRoot, FILE_NAME)
        // Unlike the CSV, no byte order mark is written.
        file.bufferedWriter(Charsets.UTF_8).use { writer ->
            baseNumbers.asSequence()
                .take(exportLimit?.coerceAtLeast(0) ?: baseNumbers.size)
                .forEachIndexed { index, number ->
                    if (index % 500 == 0) checkCancelled()
                    // Only the name is escaped; the number is written as given.
                    val name = escape(namingOptions.nameFor(number, index))
                    // N puts the name in the given-name part, leaving family, additional, prefix
                    // and suffix empty.
                    writer.write(
                        "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:$name\r\nN:;$name;;;\r\n" +
                            "TEL;TYPE=CELL:$number\r\nEND:VCARD\r\n"
                    )
                }
        }
        return file
    }

    // Backslash, comma, semicolon and newlines are escaped in text values (RFC 2426).
    private fun escape(value: String): String = value
        .replace("\\", "\\\\")
        .replace(",", "\\,")
        .replace(";", "\\;")
        .replace("\r\n", "\\n")
        .replace("\n", "\\n")
}
