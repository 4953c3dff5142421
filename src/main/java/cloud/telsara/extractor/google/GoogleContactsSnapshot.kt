/*
 * Records a contact count, a duplicate-free set of phone numbers, and display names, which default
 * to empty.
 */
package cloud.telsara.extractor.google

data class GoogleContactsSnapshot(
    val accountEmail: String?,
    val contactCount: Int,
    val normalizedPhoneNumbers: Set<String>,
    val displayNames: List<String> = emptyList()
)
