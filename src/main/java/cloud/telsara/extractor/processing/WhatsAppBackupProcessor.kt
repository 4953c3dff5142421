/*
 * Turns a WhatsApp backup and a hex key into a phone-number catalog, then into CSV, XLSX and VCF
 * files. analyze parses the key and header, decrypts into a per-run cache folder, prepares a
 * queryable database and reads the catalog while reporting staged progress. exportNumbers writes
 * the three files, and process chains both steps. Once the try block is entered, the key buffers
 * are zeroed and the work folder is deleted whether it succeeds or fails.
 */
package cloud.telsara.extractor.processing

import android.content.Context
import cloud.telsara.extractor.data.BackupFile
import java.io.File
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class WhatsAppBackupProcessor(private val context: Context) {
    suspend fun analyze(
        backupFile: BackupFile,
        keyText: String,
        onProgress: (ExtractionProgress) -> Unit
    ): ExtractionAnalysis {
        val resolver = context.contentResolver
        // Opens a fresh stream on each call, so header parsing and every decrypt attempt read the
        // backup from its start. A null stream becomes a FILE_ACCESS error.
        val openInput: () -> InputStream = {
            resolver.openInputStream(backupFile.uri) ?: throw ExtractionException(
                "تعذر فتح ملف النسخة الاحتياطية.",
                ExtractionErrorCode.FILE_ACCESS
            )
        }

        val callerContext = currentCoroutineContext()
        // Captured once so that the plain lambdas passed to decrypt, prepare and extract can still
        // stop when the calling coroutine is cancelled.
        val checkCancelled = { callerContext.ensureActive() }
        onProgress(ExtractionProgress(ExtractionStage.READING, 5))
        val masterKey = BackupCrypto.parseHexKey(keyText)
        val header = BackupCrypto.parseHeader(openInput)
        checkCancelled()

        // A random folder name keeps runs from sharing files. A false result from mkdirs is only
        // an error if the folder still does not exist.
        val workDir = File(context.cacheDir, "extract_${UUID.randomUUID()}")
        if (!workDir.mkdirs() && !workDir.exists()) {
            // The try/finally below has not started yet, so the key is wiped here by hand.
            masterKey.fill(0)
            throw ExtractionException("تعذر تجهيز مساحة العمل المؤقتة.", ExtractionErrorCode.FILE_ACCESS)
        }

        val encryptedDatabase = File(workDir, "msgstore.payload")
        val queryableDatabase = File(workDir, "msgstore.db")
        val coreKey = BackupCrypto.deriveBackupEncryptionKey(masterKey)
        // Both keys are tried in turn; the more likely one for the header kind goes first.
        val candidateKeys = if (header.kind == CryptKind.CRYPT15) {
            listOf(coreKey, masterKey)
        } else {
            listOf(masterKey, coreKey)
        }.withIndex()

        try {
            var lastError: Throwable? = null
            for ((attempt, candidate) in candidateKeys) {
                checkCancelled()
                // Removes output left by a failed earlier attempt, so the next key starts from
                // empty files.
                encryptedDatabase.delete()
                queryableDatabase.delete()
                // The first attempt maps decrypt progress onto 12..37 and the second onto 38..58.
                // For example, item progress 50 on attempt 0 gives 12 + 50*25/100 = 24.
                val baseProgress = if (attempt == 0) 12 else 38
                val progressSpan = if (attempt == 0) 25 else 20
                try {
                    onProgress(ExtractionProgress(ExtractionStage.DECRYPTING, baseProgress))
                    BackupCrypto.decryptToFile(
                        openInput = openInput,
                        totalBytes = backupFile.sizeBytes,
                        encryptedDatabase = encryptedDatabase,
                        encryptionKey = candidate,
                        header = header,
                        onProgress = { itemProgress ->
                            onProgress(
                                ExtractionProgress(
                                    ExtractionStage.DECRYPTING,
                                    baseProgress + (itemProgress * progressSpan / 100)
                                )
                            )
                        },
                        checkCancelled = checkCancelled
                    )

                    checkCancelled()
                    onProgress(ExtractionProgress(ExtractionStage.PREPARING_DATABASE, 60))
                    DatabasePreparer.prepare(encryptedDatabase, queryableDatabase, checkCancelled)

                    checkCancelled()
                    onProgress(ExtractionProgress(ExtractionStage.EXTRACTING_NUMBERS, 76))
                    val catalog = WhatsAppDatabaseExtractor.extractCatalog(queryableDatabase, checkCancelled)
                    onProgress(ExtractionProgress(ExtractionStage.EXTRACTING_NUMBERS, 90))
                    return ExtractionAnalysis(catalog)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Exception) {
                    // Any other failure moves on to the next key, and only the last failure is
                    // kept.
                    lastError = error
                }
            }

            // Reached only after every key failed. A cause that is not an ExtractionException is
            // reported as INVALID_KEY; otherwise its own code is kept.
            val code = (lastError as? ExtractionException)?.code ?: ExtractionErrorCode.INVALID_KEY
            throw ExtractionException(
                "تعذر فك التشفير. تأكد من أن المفتاح يخص ملف النسخة الاحتياطية المحدد.",
                code,
                lastError
            )
        } finally {
            // Runs on success, failure and cancellation, removing decrypted data and zeroing both
            // keys.
            workDir.deleteRecursively()
            masterKey.fill(0)
            coreKey.fill(0)
        }
    }

    fun exportNumbers(
        numbers: Set<String>,
        exportLimit: Int? = null,
        sourceSelectionLabel: String? = null,
        keepNumbersForAdvancedFeatures: Boolean = true,
        namingOptions: ContactNamingOptions = ContactNamingOptions.phoneNumber(),
        checkCancelled: () -> Unit = {}
    ): ExtractionResult {
        // An empty set is rejected before any file is written.
        if (numbers.isEmpty()) {
            throw ExtractionException(
                "لم يتم العثور على أرقام قابلة للاستخراج ضمن الاختيار الحالي.",
                ExtractionErrorCode.SOURCE_NOT_FOUND
            )
        }
        val outputDir = File(context.cacheDir, "exports")
        val csvFile = CsvExporter.export(numbers, outputDir, exportLimit, namingOptions, checkCancelled)
        val xlsxFile = XlsxExporter.export(numbers, outputDir, exportLimit, namingOptions, checkCancelled)
        val vcfFile = VcfExporter.export(numbers, outputDir, exportLimit, namingOptions, checkCancelled)
        // Clamps the limit to 0..size: a limit of -3 gives 0, a limit of 500 with 120 numbers
        // gives 120, and null gives 120.
        val exportedCount = exportLimit?.coerceAtLeast(0)?.coerceAtMost(numbers.size) ?: numbers.size

        return ExtractionResult(
            totalCount = numbers.size,
            exportedCount = exportedCount,
            csvFile = csvFile,
            xlsxFile = xlsxFile,
            vcfFile = vcfFile,
            numbers = if (keepNumbersForAdvancedFeatures) numbers.toList() else emptyList(),
            sourceSelectionLabel = sourceSelectionLabel
        )
    }

    /**
     * Analysis carries progress up to 90, then every catalog number is exported and progress ends
     * at 100.
     */
    suspend fun process(
        backupFile: BackupFile,
        keyText: String,
        exportLimit: Int? = null,
        onProgress: (ExtractionProgress) -> Unit
    ): ExtractionResult {
        val analysis = analyze(backupFile, keyText, onProgress)
        onProgress(ExtractionProgress(ExtractionStage.CREATING_CSV, 92))
        val exportNumbers = analysis.catalog.allNumbers
        val result = exportNumbers(
            numbers = exportNumbers,
            exportLimit = exportLimit,
            sourceSelectionLabel = ExtractionMode.ALL.title,
            keepNumbersForAdvancedFeatures = exportLimit == null
        )
        onProgress(ExtractionProgress(ExtractionStage.CREATING_CSV, 100))
        return result
    }
}
