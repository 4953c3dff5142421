package cloud.telsara.extractor.processing

/**
 * Every number is in "+digits" form. allNumbers holds every number found; directNumbers only
 * those of individual chats. diagnostics is not kept in a saved session and restores as empty.
 */
data class WhatsAppExtractionCatalog(
    val allNumbers: Set<String>,
    val directNumbers: Set<String>,
    val groupSources: List<WhatsAppGroupSource>,
    val labelSources: List<WhatsAppLabelSource>,
    val diagnostics: WhatsAppExtractionDiagnostics = WhatsAppExtractionDiagnostics()
)
