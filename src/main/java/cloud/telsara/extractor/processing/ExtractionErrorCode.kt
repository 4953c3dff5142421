/*
 * Kinds of extraction failure, carried by ExtractionException beside its user-facing message.
 */
package cloud.telsara.extractor.processing

enum class ExtractionErrorCode {
    FILE_ACCESS,
    INVALID_KEY,
    INVALID_DATABASE,
    EXTRACTION_FAILED,
    SOURCE_NOT_FOUND
}
