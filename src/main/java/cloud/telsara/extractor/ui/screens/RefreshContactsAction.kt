/*
 * Packages the contacts refresh as a no-argument callback. The constructor captures the
 * authorization client and request, the launcher for authorization resolution results, the
 * coroutine scope, the People API client, the source numbers and the shared state holders. Every
 * invoke hands all of them unchanged to refreshContacts.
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
 * featureEnabled, onUpgrade and sourceNumbers are captured as plain values, so a change to them
 * only takes effect in a newly constructed action. The MutableState holders are shared references,
 * so their current contents are seen at call time.
 */
internal class RefreshContactsAction(
    private val accessToken: MutableState<String?>,
    private val featureEnabled: Boolean,
    private val onUpgrade: () -> Unit,
    private val authorizationClient: AuthorizationClient,
    private val authorizationRequest: AuthorizationRequest,
    private val uiState: MutableState<GoogleContactsUiState>,
    private val authorizationResolutionLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val linkedAccount: MutableState<Account?>,
    private val lastAccountEmail: MutableState<String?>,
    private val scope: CoroutineScope,
    private val peopleApi: GooglePeopleApi,
    private val sourceNumbers: List<String>,
    private val sessionSavedNumbers: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // The arguments are named, so their order here need not match the parameter order of
        // refreshContacts.
        refreshContacts(
            accessToken = accessToken,
            featureEnabled = featureEnabled,
            onUpgrade = onUpgrade,
            authorizationClient = authorizationClient,
            authorizationRequest = authorizationRequest,
            uiState = uiState,
            authorizationResolutionLauncher = authorizationResolutionLauncher,
            linkedAccount = linkedAccount,
            lastAccountEmail = lastAccountEmail,
            scope = scope,
            peopleApi = peopleApi,
            sourceNumbers = sourceNumbers,
            sessionSavedNumbers = sessionSavedNumbers,
        )
    }
}
