/*
 * Describes where an opened notification should lead, defaulting to the notifications action.
 */
package cloud.telsara.extractor.notifications

internal data class NotificationNavigationRequest(
    val notificationId: String? = null,
    val action: String = "notifications",
    val actionValue: String? = null
)
