/*
 * Lists the two stages an extraction session can be in.
 */
package cloud.telsara.extractor.session

enum class ExtractionSessionStage {
    ANALYSIS,
    RESULT
}
