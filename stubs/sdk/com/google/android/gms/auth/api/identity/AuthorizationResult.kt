// Stand-in for play-services-auth's AuthorizationResult (com.google.android.gms.auth.api.identity):
// the access token for the granted scopes, or a PendingIntent when the user must still consent.
package com.google.android.gms.auth.api.identity

import android.app.PendingIntent
import com.google.android.gms.auth.api.signin.GoogleSignInAccount

class AuthorizationResult(
    val accessToken: String?,
    val grantedScopes: List<String>,
    val pendingIntent: PendingIntent?,
    private val signInAccount: GoogleSignInAccount?,
) {
    fun hasResolution(): Boolean = pendingIntent != null

    fun toGoogleSignInAccount(): GoogleSignInAccount? = signInAccount
}
