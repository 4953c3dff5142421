package cloud.telsara.extractor.processing

/**
 * key is the label id as text.
 */
data class WhatsAppLabelSource(
    val key: String,
    val name: String,
    val numbers: Set<String>
)
