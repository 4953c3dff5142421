/*
 * Runs WhatsAppBackupProcessor end to end on backups generated by TestBackups. It covers
 * decrypting crypt15 and crypt14 files, cataloguing numbers, groups and labels, the order of
 * progress reports, and how failures map to ExtractionErrorCode. It also covers cancellation and
 * exports to CSV, XLSX and VCF. The processor works in cache directories named with the "extract_"
 * prefix, and several tests assert that none remain whether analysis succeeded, failed or was
 * cancelled. The last tests check that ExtractionSessionStore and ContactNamingPreferenceStore
 * persist across new instances.
 */
package cloud.telsara.extractor.processing

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import cloud.telsara.extractor.data.BackupFile
import cloud.telsara.extractor.data.BackupType
import cloud.telsara.extractor.session.ExtractionSessionStage
import cloud.telsara.extractor.session.ExtractionSessionStore
import cloud.telsara.extractor.testing.TestBackups
import java.io.File
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ExtractionPipelineTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val processor = WhatsAppBackupProcessor(context)
    private val dir = File(context.filesDir, "backups")

    /**
     * The size is read from the file at call time, so call this only after the file has been
     * written.
     */
    private fun backupFile(file: File, type: BackupType) = BackupFile(Uri.fromFile(file), file.name, file.length(), type)

    /**
     * orEmpty covers listFiles returning null when cacheDir cannot be listed.
     */
    private fun workDirsLeft() = context.cacheDir.listFiles().orEmpty().filter { it.name.startsWith("extract_") }

    /**
     * The progress callback is a no-op. If analyze returns normally, an AssertionError, which is
     * not an ExtractionException, escapes and fails the test; any other exception type also
     * propagates.
     */
    private fun analyzeError(file: BackupFile, key: String): ExtractionException = try {
        runBlocking { processor.analyze(file, key) {} }
        throw AssertionError("analyze should fail")
    } catch (e: ExtractionException) {
        e
    }

    @Test
    fun crypt15BackupIsDecryptedAndCataloguedWithProgressAndNoLeftovers() {
        val backup = TestBackups.write(dir, CryptKind.CRYPT15)
        val progress = mutableListOf<ExtractionProgress>()

        val catalog = runBlocking {
            // Reports are collected in the order the callback receives them, which the first, last
            // and sorted checks below depend on.
            processor.analyze(backupFile(backup.file, BackupType.CRYPT15), TestBackups.KEY_HEX) { progress += it }
        }.catalog

        assertEquals(backup.allNumbers, catalog.allNumbers)
        assertEquals(backup.directNumbers, catalog.directNumbers)
        val group = catalog.groupSources.single()
        assertEquals(TestBackups.GROUP_NAME, group.name)
        assertEquals(backup.groups.getValue(TestBackups.GROUP_NAME), group.numbers)
        // The group has three member identities: a phone jid, a lid mapped to a phone, and a lid
        // with no mapping. That gives 3 in total, 1 unresolved and two numbers.
        assertEquals(3, group.totalMemberIdentities)
        assertEquals(1, group.unresolvedMemberIdentities)
        assertEquals(backup.labels, catalog.labelSources.associate { it.name to it.numbers })
        assertEquals(ExtractionStage.READING, progress.first().stage)
        assertEquals(ExtractionStage.EXTRACTING_NUMBERS, progress.last().stage)
        // A sorted copy equal to the original means the percent never went down between reports.
        assertEquals(progress.map { it.percent }.sorted(), progress.map { it.percent })
        assertTrue(workDirsLeft().isEmpty())
    }

    @Test
    fun crypt14BackupWithRawKeyAndNoChecksumIsRead() {
        val backup = TestBackups.write(dir, CryptKind.CRYPT14)

        // crypt14 backups are encrypted with the raw root key and carry no MD5 trailer, yet the
        // same hex key must open them.
        val analysis = runBlocking { processor.analyze(backupFile(backup.file, BackupType.CRYPT14), TestBackups.KEY_HEX) {} }

        assertEquals(backup.allNumbers, analysis.catalog.allNumbers)
        assertEquals(backup.groups.keys, analysis.catalog.groupSources.map { it.name }.toSet())
    }

    @Test
    fun wrongKeyIsReportedAsInvalidKey() {
        val backup = TestBackups.write(dir, CryptKind.CRYPT15)

        // 64 hex characters parse into a valid 32-byte key, so the failure comes from decryption
        // rather than parsing and is reported as INVALID_KEY.
        val error = analyzeError(backupFile(backup.file, BackupType.CRYPT15), "ab".repeat(32))

        assertEquals(ExtractionErrorCode.INVALID_KEY, error.code)
        assertTrue(workDirsLeft().isEmpty())
    }

    @Test
    fun fileWithoutBackupHeaderIsInvalidDatabase() {
        dir.mkdirs()
        // Plain text under a crypt15 name has no backup header, so it must fail as
        // INVALID_DATABASE rather than INVALID_KEY.
        val file = File(dir, "notes.crypt15").apply { writeText("not a WhatsApp backup at all") }

        assertEquals(ExtractionErrorCode.INVALID_DATABASE, analyzeError(backupFile(file, BackupType.CRYPT15), TestBackups.KEY_HEX).code)
    }

    @Test
    fun cancellingDuringDecryptionStopsAndLeavesNoFiles() {
        val backup = TestBackups.write(dir, CryptKind.CRYPT15)
        var analysis: ExtractionAnalysis? = null

        runBlocking {
            lateinit var job: Job
            // LAZY start ensures job is assigned before the body can run and use it. The callback
            // cancels the job at the first DECRYPTING report, and Dispatchers.IO runs the work off
            // the runBlocking thread.
            job = launch(Dispatchers.IO, start = CoroutineStart.LAZY) {
                analysis = processor.analyze(backupFile(backup.file, BackupType.CRYPT15), TestBackups.KEY_HEX) { progress ->
                    if (progress.stage == ExtractionStage.DECRYPTING) job.cancel()
                }
            }
            job.start()
            // join waits until the job finishes. A cancelled child does not throw into runBlocking
            // here, so the assertions after it still run.
            job.join()
            assertTrue(job.isCancelled)
        }

        // analysis is still null because analyze never returned to the assignment.
        assertNull(analysis)
        assertTrue(workDirsLeft().isEmpty())
    }

    @Test
    fun exportWritesCsvXlsxAndVcfForTheFirstNumbersWithChosenNames() {
        val numbers = sortedSetOf("+201001234567", "+966501234567", "+967771234567")
        // With start 7 and padding 3, the name at index 0 is "عميل 007" and index 1 is "عميل 008".
        val naming = ContactNamingOptions(ContactNamingMode.CUSTOM_SEQUENCE, "عميل", 7, 3)

        // exportLimit = 2 limits the files to the first two numbers of the sorted set, while
        // totalCount and numbers still cover all three.
        val result = processor.exportNumbers(numbers, exportLimit = 2, sourceSelectionLabel = ExtractionMode.GROUPS.title, namingOptions = naming)

        assertEquals(3, result.totalCount)
        assertEquals(2, result.exportedCount)
        assertEquals(numbers.toList(), result.numbers)
        // The CSV begins with a byte order mark before its header and ends lines with CRLF.
        // trimEnd drops the final line break, so splitting yields exactly three lines.
        assertEquals(
            listOf("\uFEFFName,Phone", "عميل 007,+201001234567", "عميل 008,+966501234567"),
            result.csvFile.readText().trimEnd().split("\r\n")
        )
        val vcf = result.vcfFile!!.readText()
        // Two vCard 3.0 entries with CRLF line endings match the export limit, and the third
        // number appears in neither.
        assertEquals(2, Regex("BEGIN:VCARD\r\nVERSION:3.0\r\n").findAll(vcf).count())
        assertTrue(vcf.contains("FN:عميل 008\r\nN:;عميل 008;;;\r\nTEL;TYPE=CELL:+966501234567\r\nEND:VCARD\r\n"))
        assertFalse(vcf.contains("+967771234567"))
        // The workbook must contain exactly these five parts. The cell text is read from every "t"
        // element of the sheet, in document order: the header row, then one row per exported
        // number.
        ZipFile(result.xlsxFile!!).use { zip ->
            assertEquals(
                setOf("[Content_Types].xml", "_rels/.rels", "xl/workbook.xml", "xl/_rels/workbook.xml.rels", "xl/worksheets/sheet1.xml"),
                zip.entries().asSequence().map { it.name }.toSet()
            )
            val sheet = zip.getInputStream(zip.getEntry("xl/worksheets/sheet1.xml")).use {
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it)
            }
            val cells = sheet.getElementsByTagName("t")
            assertEquals(
                listOf("Name", "Phone", "عميل 007", "+201001234567", "عميل 008", "+966501234567"),
                (0 until cells.length).map { cells.item(it).textContent }
            )
        }
    }

    @Test
    fun exportingNothingIsSourceNotFound() {
        try {
            // An empty set fails as SOURCE_NOT_FOUND, with every other argument left at its
            // default.
            processor.exportNumbers(emptySet())
            fail()
        } catch (e: ExtractionException) {
            assertEquals(ExtractionErrorCode.SOURCE_NOT_FOUND, e.code)
        }
    }

    @Test
    fun sessionAnalysisAndResultSurviveARestartAndClear() {
        val store = ExtractionSessionStore(context)
        // The arguments are a key, a name, numbers, 3 member identities and 1 unresolved, the same
        // shape the processor produces.
        val catalog = WhatsAppExtractionCatalog(
            allNumbers = setOf("+201001234567", "+966501234567"),
            directNumbers = setOf("+966501234567"),
            groupSources = listOf(WhatsAppGroupSource("1@g.us", "G", setOf("+201001234567"), 3, 1)),
            labelSources = listOf(WhatsAppLabelSource("4", "L", setOf("+966501234567")))
        )
        val file = BackupFile(Uri.parse("content://docs/msgstore"), "msgstore.db.crypt15", 99L, BackupType.CRYPT15)

        store.saveAnalysis(ExtractionAnalysis(catalog), ExtractionMode.GROUPS, setOf("1@g.us"), file)
        // Loading through a fresh store instance shows that the data outlives the instance that
        // wrote it.
        val analysis = ExtractionSessionStore(context).load()!!
        assertEquals(ExtractionSessionStage.ANALYSIS, analysis.stage)
        assertEquals(ExtractionMode.GROUPS, analysis.mode)
        assertEquals(catalog, analysis.analysis!!.catalog)
        assertEquals(setOf("1@g.us"), analysis.selectedSourceKeys)
        assertEquals(file, analysis.backupFile)
        // At the analysis stage, the summary count is the size of allNumbers, which is 2.
        assertEquals(2, store.summary()!!.count)

        // The analysis is passed as null at the result stage. The raw numbers are the whole
        // catalog, but only one number is final.
        store.saveResult(
            mode = ExtractionMode.GROUPS, analysis = null, selectedSourceKeys = setOf("1@g.us"),
            rawNumbers = catalog.allNumbers, finalNumbers = setOf("+201001234567"), resultSetId = store.newResultSetId(),
            sourceSelectionLabel = "G", countrySelectionLabel = null, countryFilterApplied = false,
            namingOptions = ContactNamingOptions(ContactNamingMode.CUSTOM_SEQUENCE, "  فريق  ", 5, 12)
        )
        val result = ExtractionSessionStore(context).load()!!
        assertEquals(ExtractionSessionStage.RESULT, result.stage)
        // Saving normalizes the naming options: the prefix is trimmed and padding 12 is capped at
        // 8.
        assertEquals(ContactNamingOptions(ContactNamingMode.CUSTOM_SEQUENCE, "فريق", 5, 8), result.namingOptions)
        assertTrue(store.isValidResultSetId(result.resultSetId))
        // The count now follows finalNumbers, which holds one number, rather than the two raw
        // numbers.
        assertEquals(1, store.summary()!!.count)

        store.clear()
        assertNull(store.load())
        assertNull(store.summary())
    }

    @Test
    fun namingSettingsAreStoredAndGoogleSavesContinueTheSequence() {
        val store = ContactNamingPreferenceStore(context)
        // With nothing saved, the store falls back to phone-number naming.
        assertEquals(ContactNamingOptions.phoneNumber(), store.load())

        val options = ContactNamingOptions(ContactNamingMode.CUSTOM_SEQUENCE, "عميل", 5, 2)
        store.save(options)
        assertEquals(options, ContactNamingPreferenceStore(context).load())

        // Cumulative counts from progress reports of one save: 2, then 3 in all.
        store.recordGoogleCreated(options, 2)
        // Each count is a running total for the same save, so the start moves past the highest
        // total: 5 + 3 = 8, not 5 + 2 + 3 = 10.
        store.recordGoogleCreated(options, 3)
        assertEquals(8, store.load().normalizedStartNumber)
        // A save in phone-number mode leaves the stored custom sequence alone: the mode, prefix
        // and start number 8 all stay.
        store.recordGoogleCreated(ContactNamingOptions.phoneNumber(), 10)
        assertEquals(options.copy(startNumber = 8), store.load())
    }
}
