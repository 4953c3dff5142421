package cloud.telsara.extractor.processing

/**
 * Counts gathered while reading the database, for troubleshooting. schemaNotes lists the
 * group, label and LID related tables as "table: columns".
 */
data class WhatsAppExtractionDiagnostics(
    val totalGroupRosterIdentities: Int = 0,
    val resolvedGroupNumbers: Int = 0,
    val unresolvedGroupRosterIdentities: Int = 0,
    val mappingCandidates: Int = 0,
    val labelsWithoutPhoneNumbers: Int = 0,
    val systemLabelCount: Int = 0,
    val schemaNotes: List<String> = emptyList()
)
