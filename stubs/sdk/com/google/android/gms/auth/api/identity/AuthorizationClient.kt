// Stand-in for play-services-auth's AuthorizationClient and Identity (com.google.android.gms.auth.api.identity).
// It authorises the device's one local Google account (StubAccounts) for the requested scopes at once,
// with no consent screen, and hands out an access token the People API stand-in accepts.
package com.google.android.gms.auth.api.identity

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

interface AuthorizationClient {
    fun authorize(request: AuthorizationRequest): Task<AuthorizationResult>

    /** Reads the account a consent screen returned (extra AccountManager.KEY_ACCOUNT_NAME). */
    fun getAuthorizationResultFromIntent(intent: Intent?): AuthorizationResult
}

object Identity {
    @JvmStatic
    fun getAuthorizationClient(context: Context): AuthorizationClient = LocalAuthorizationClient(context.applicationContext)
}

private class LocalAuthorizationClient(private val context: Context) : AuthorizationClient {
    override fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> {
        if (request.requestedScopes.isEmpty()) {
            return Tasks.forException(IllegalArgumentException("At least one scope must be requested."))
        }
        return Tasks.forResult(resultFor(StubAccounts.accountEmail(context), request.requestedScopes.map { it.scopeUri }))
    }

    /**
     * Reads only the account-name extra, returns no scopes and throws IllegalArgumentException;
     * the real method reads the result the consent screen put in the intent and throws
     * ApiException.
     */
    override fun getAuthorizationResultFromIntent(intent: Intent?): AuthorizationResult {
        val email = intent?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("The intent carries no authorised account.")
        return resultFor(email, emptyList())
    }

    private fun resultFor(email: String, scopes: List<String>) = AuthorizationResult(
        accessToken = StubAccounts.tokenFor(email),
        grantedScopes = scopes,
        pendingIntent = null,
        signInAccount = GoogleSignInAccount(email, Account(email, "com.google")),
    )
}
