/*
 * Outcome of createContacts: the number of contacts requested and the number reported created.
 */
package cloud.telsara.extractor.google

data class GoogleSaveResult(
    val requestedCount: Int,
    val createdCount: Int
)
