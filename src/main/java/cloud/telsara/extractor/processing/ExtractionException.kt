package cloud.telsara.extractor.processing

/**
 * The message is Arabic and is shown to the user as is.
 */
class ExtractionException(
    message: String,
    val code: ExtractionErrorCode,
    cause: Throwable? = null
) : Exception(message, cause)
