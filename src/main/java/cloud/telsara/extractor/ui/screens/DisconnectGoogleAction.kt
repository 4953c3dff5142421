/*
 * Packages the disconnect step as a no-argument callback that forwards its captured context and
 * state holders to disconnectGoogle on each call.
 */
package cloud.telsara.extractor.ui.screens

import android.accounts.Account
import android.content.Context
import androidx.compose.runtime.MutableState

internal class DisconnectGoogleAction(
    private val context: Context,
    private val accessToken: MutableState<String?>,
    private val linkedAccount: MutableState<Account?>,
    private val lastAccountEmail: MutableState<String?>,
    private val sessionSavedNumbers: MutableState<Set<String>>,
    private val uiState: MutableState<GoogleContactsUiState>,
) : () -> Unit {
    /**
     * The holders themselves are passed, not their values, so disconnectGoogle sees their contents
     * at call time and any writes it makes reach the shared state.
     */
    override fun invoke() {
        disconnectGoogle(
            context = context,
            accessToken = accessToken,
            linkedAccount = linkedAccount,
            lastAccountEmail = lastAccountEmail,
            sessionSavedNumbers = sessionSavedNumbers,
            uiState = uiState,
        )
    }
}
