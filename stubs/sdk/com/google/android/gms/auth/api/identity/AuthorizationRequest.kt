// Stand-in for play-services-auth's AuthorizationRequest (com.google.android.gms.auth.api.identity):
// the scopes the app asks for, built with AuthorizationRequest.builder().
package com.google.android.gms.auth.api.identity

import com.google.android.gms.common.api.Scope

/**
 * Carries the scopes and optional prompt set through builder() into an immutable request;
 * setRequestedScopes keeps a copy of the given list.
 */
class AuthorizationRequest private constructor(
    val requestedScopes: List<Scope>,
    val prompt: Int?,
) {
    class Builder {
        private var requestedScopes: List<Scope> = emptyList()
        private var prompt: Int? = null

        fun setRequestedScopes(requestedScopes: List<Scope>): Builder = apply { this.requestedScopes = requestedScopes.toList() }

        fun setPrompt(prompt: Int): Builder = apply { this.prompt = prompt }

        fun build(): AuthorizationRequest = AuthorizationRequest(requestedScopes, prompt)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
