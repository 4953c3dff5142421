// Stand-in for play-services-auth's GoogleSignInAccount: the signed-in Google account, as
// AuthorizationResult.toGoogleSignInAccount() hands it to the app.
package com.google.android.gms.auth.api.signin

import android.accounts.Account

class GoogleSignInAccount(
    val email: String?,
    val account: Account?,
)
