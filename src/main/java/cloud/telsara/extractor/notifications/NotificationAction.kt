/*
 * Defines the known action strings and maps any incoming value onto one of them.
 */
package cloud.telsara.extractor.notifications

object NotificationAction {
    const val HOME = "home"
    const val CONTACT_US = "contact_us"
    const val NOTIFICATIONS = "notifications"
    const val SUBSCRIPTION = "subscription"
    const val GOOGLE_CONTACTS = "google_contacts"
    const val UPDATES = "updates"
    const val URL = "url"

    /**
     * Trims and lowercases before matching, so " URL " becomes url, while null, blank or unknown
     * values fall back to NOTIFICATIONS.
     */
    fun normalize(value: String?): String = when (value?.trim()?.lowercase()) {
        HOME -> HOME
        CONTACT_US -> CONTACT_US
        SUBSCRIPTION -> SUBSCRIPTION
        GOOGLE_CONTACTS -> GOOGLE_CONTACTS
        UPDATES -> UPDATES
        URL -> URL
        else -> NOTIFICATIONS
    }
}
