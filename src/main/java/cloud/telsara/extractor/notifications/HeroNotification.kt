/*
 * Holds one notification's id, text, an action that defaults to NOTIFICATIONS, an optional action
 * value, a send time that defaults to construction time, and a read flag.
 */
package cloud.telsara.extractor.notifications

data class HeroNotification(
    val id: String,
    val title: String,
    val body: String,
    val action: String = NotificationAction.NOTIFICATIONS,
    val actionValue: String? = null,
    val sentAtMillis: Long = System.currentTimeMillis(),
    val read: Boolean = false
)
