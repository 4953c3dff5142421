/*
 * Groups an extraction session's state into one immutable value: its stage and mode, an optional
 * analysis, selected source keys, three number sets, and the backup, label and naming choices.
 */
package cloud.telsara.extractor.session

import cloud.telsara.extractor.data.BackupFile
import cloud.telsara.extractor.processing.ContactNamingOptions
import cloud.telsara.extractor.processing.ExtractionAnalysis
import cloud.telsara.extractor.processing.ExtractionMode

data class RestoredExtractionSession(
    val stage: ExtractionSessionStage,
    val mode: ExtractionMode,
    val analysis: ExtractionAnalysis?,
    val selectedSourceKeys: Set<String>,
    val rawNumbers: Set<String>,
    val finalNumbers: Set<String>,
    val resultSetId: String?,
    val grantedCount: Int,
    val authorizedNumbers: Set<String>,
    val backupFile: BackupFile?,
    val sourceSelectionLabel: String?,
    val countrySelectionLabel: String?,
    val countryFilterApplied: Boolean,
    val namingOptions: ContactNamingOptions?
)
