/*
 * Packages the start of Google authorization as a no-argument callback. Each call forwards every
 * captured dependency to startAuthorization: the feature flag and upgrade callback, the
 * authorization client and request, the launcher for resolution results, the coroutine scope, the
 * People API client, the source numbers and the shared state holders.
 */
package cloud.telsara.extractor.ui.screens

import android.accounts.Account
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState
import cloud.telsara.extractor.google.GooglePeopleApi
import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import kotlinx.coroutines.CoroutineScope

/**
 * Takes the same parameters as RefreshContactsAction in a different order. featureEnabled,
 * onUpgrade and sourceNumbers are fixed at construction. The MutableState holders are shared
 * references whose current contents are seen at call time.
 */
internal class StartAuthorizationAction(
    private val featureEnabled: Boolean,
    private val onUpgrade: () -> Unit,
    private val authorizationClient: AuthorizationClient,
    private val authorizationRequest: AuthorizationRequest,
    private val uiState: MutableState<GoogleContactsUiState>,
    private val authorizationResolutionLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val accessToken: MutableState<String?>,
    private val linkedAccount: MutableState<Account?>,
    private val lastAccountEmail: MutableState<String?>,
    private val scope: CoroutineScope,
    private val peopleApi: GooglePeopleApi,
    private val sourceNumbers: List<String>,
    private val sessionSavedNumbers: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Named arguments keep this call independent of the parameter order of startAuthorization.
        startAuthorization(
            featureEnabled = featureEnabled,
            onUpgrade = onUpgrade,
            authorizationClient = authorizationClient,
            authorizationRequest = authorizationRequest,
            uiState = uiState,
            authorizationResolutionLauncher = authorizationResolutionLauncher,
            accessToken = accessToken,
            linkedAccount = linkedAccount,
            lastAccountEmail = lastAccountEmail,
            scope = scope,
            peopleApi = peopleApi,
            sourceNumbers = sourceNumbers,
            sessionSavedNumbers = sessionSavedNumbers,
        )
    }
}
