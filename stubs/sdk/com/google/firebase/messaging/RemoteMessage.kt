// Stand-in for firebase-messaging's RemoteMessage (com.google.firebase.messaging): a received push,
// with its data payload, optional notification block, message id and send time.
package com.google.firebase.messaging

class RemoteMessage(
    val data: Map<String, String>,
    val notification: Notification? = null,
    val messageId: String? = null,
    val sentTime: Long = 0L,
) {
    class Notification(
        val title: String?,
        val body: String?,
    )
}
