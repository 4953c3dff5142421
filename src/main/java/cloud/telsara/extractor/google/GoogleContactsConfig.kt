/*
 * Keeps the People API base address and the contacts scope as compile-time constants.
 */
package cloud.telsara.extractor.google

object GoogleContactsConfig {
    const val PEOPLE_API_BASE_URL = "https://people.googleapis.com/v1"
    const val CONTACTS_SCOPE = "https://www.googleapis.com/auth/contacts"
}
