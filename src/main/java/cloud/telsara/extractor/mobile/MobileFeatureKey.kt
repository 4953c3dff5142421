/*
 * Feature key strings that plans list in their features set and that MobilePlanInfo.featureEnabled
 * tests against; CURRENT gathers all twelve.
 */
package cloud.telsara.extractor.mobile

object MobileFeatureKey {
    const val EXTRACTION_ALL = "extraction_all"
    const val INDIVIDUAL_CHATS = "individual_chats"
    const val GROUPS = "groups"
    const val COMMUNITIES = "communities"
    const val LABELS = "labels"
    const val COUNTRY_FILTER = "country_filter"
    const val ADVANCED_NAMING = "advanced_naming"
    const val GOOGLE_CONTACTS = "google_contacts"
    const val EXPORT_CSV = "export_csv"
    const val EXPORT_EXCEL = "export_excel"
    const val EXPORT_VCF = "export_vcf"
    const val TUTORIALS = "tutorials"

    /**
     * Holds each of the twelve constants above, so a key added above must also be added here to be
     * included.
     */
    val CURRENT = setOf(
        EXTRACTION_ALL, INDIVIDUAL_CHATS, GROUPS, COMMUNITIES, LABELS,
        COUNTRY_FILTER, ADVANCED_NAMING, GOOGLE_CONTACTS, EXPORT_CSV,
        EXPORT_EXCEL, EXPORT_VCF, TUTORIALS,
    )
}
