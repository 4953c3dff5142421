/*
 * Bundles a session's stage, extraction mode, a count and an update time in milliseconds.
 */
package cloud.telsara.extractor.session

import cloud.telsara.extractor.processing.ExtractionMode

data class ExtractionSessionSummary(
    val stage: ExtractionSessionStage,
    val mode: ExtractionMode,
    val count: Int,
    val updatedAtMillis: Long
)
