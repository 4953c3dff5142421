package cloud.telsara.extractor.processing

/**
 * What one decrypted backup holds; the sources are chosen and exported from it later.
 */
data class ExtractionAnalysis(
    val catalog: WhatsAppExtractionCatalog
)
