/*
 * Holds the name and phone number of one contact to create.
 */
package cloud.telsara.extractor.google

data class GoogleContactToCreate(
    val name: String,
    val phone: String
)
