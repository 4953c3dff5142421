// Stand-in for firebase-messaging's FirebaseMessagingService (com.google.firebase.messaging): an
// android.app.Service whose onNewToken and onMessageReceived the app overrides. A push is delivered by
// calling onMessageReceived with a RemoteMessage on the created service.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) = Unit

    open fun onMessageReceived(message: RemoteMessage) = Unit

    final override fun onBind(intent: Intent?): IBinder? = null
}
