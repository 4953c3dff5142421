package cloud.telsara.extractor.processing

/**
 * key is the group JID. totalMemberIdentities counts members with or without a known number;
 * unresolvedMemberIdentities counts "@lid" members no phone number was found for.
 */
data class WhatsAppGroupSource(
    val key: String,
    val name: String,
    val numbers: Set<String>,
    val totalMemberIdentities: Int,
    val unresolvedMemberIdentities: Int
)
