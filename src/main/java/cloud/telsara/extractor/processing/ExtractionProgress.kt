package cloud.telsara.extractor.processing

/**
 * percent runs from 0 to 100 over the whole job, not within the stage.
 */
data class ExtractionProgress(
    val stage: ExtractionStage,
    val percent: Int
)
