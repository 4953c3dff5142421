/*
 * Holds the fixed values shared by the notification code: the channel id, name and description,
 * the register and feed endpoints, the intent extra keys, and the connect and read timeouts in
 * milliseconds used by NotificationApi.
 */
package cloud.telsara.extractor.notifications

internal object NotificationConfig {
    const val CHANNEL_ID = "telsara_general_notifications"
    const val CHANNEL_NAME = "إشعارات هيروبوت"
    const val CHANNEL_DESCRIPTION = "التحديثات والمزايا والتنبيهات المهمة من هيروبوت"
    const val REGISTER_URL = "https://api.notify-host.example/api/mobile-tool/notifications/register"
    const val FEED_URL = "https://api.notify-host.example/api/mobile-tool/notifications/feed"
    const val EXTRA_ACTION = "telsara_notification_action"
    const val EXTRA_ACTION_VALUE = "telsara_notification_action_value"
    const val EXTRA_NOTIFICATION_ID = "telsara_notification_id"
    const val CONNECT_TIMEOUT_MILLIS = 12_000
    const val READ_TIMEOUT_MILLIS = 20_000
}
