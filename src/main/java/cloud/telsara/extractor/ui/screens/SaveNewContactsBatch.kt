/*
 * Runs one batch of contact creation and feeds its progress into the shared screen state,
 * returning whatever createContacts returns. The snapshot guard compares by reference identity. A
 * Saving state built from a different snapshot object therefore stops these updates, even when its
 * content is equal. Only the Saving state holding this very object accepts them.
 */
package cloud.telsara.extractor.ui.screens

import androidx.compose.runtime.MutableState
import cloud.telsara.extractor.google.GoogleContactToCreate
import cloud.telsara.extractor.google.GoogleContactsComparison
import cloud.telsara.extractor.google.GoogleContactsSnapshot
import cloud.telsara.extractor.google.GooglePeopleApi
import cloud.telsara.extractor.google.GoogleSaveResult
import cloud.telsara.extractor.processing.ContactNamingOptions
import cloud.telsara.extractor.processing.ContactNamingPreferenceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Creates the batch through the API and returns its result. Each progress report is passed, along
 * with this batch's numbers, naming options and comparison, to applySaveProgress.
 */
internal suspend fun saveNewContactsBatch(
    api: GooglePeopleApi,
    token: String,
    contacts: List<GoogleContactToCreate>,
    scope: CoroutineScope,
    numbersToSave: List<String>,
    namingPreferenceStore: ContactNamingPreferenceStore,
    effectiveNamingOptions: ContactNamingOptions,
    snapshot: GoogleContactsSnapshot,
    limitedComparison: GoogleContactsComparison,
    sessionSavedNumbers: MutableState<Set<String>>,
    uiState: MutableState<GoogleContactsUiState>,
): GoogleSaveResult = api.createContacts(token, contacts) { progress ->
    // Each progress update is handled in its own coroutine on the given scope.
    scope.launch {
        // launch does not wait, so some updates may still be pending when createContacts returns
        // its result.
        // A disconnect during the save leaves the screen without this save's Saving state, and
        // later updates are dropped.
        if ((uiState.value as? GoogleContactsUiState.Saving)?.snapshot !== snapshot) return@launch
        // Progress reports carry no batch context of their own; the numbers, snapshot and
        // comparison captured from this call are what tie each count to this batch.
        applySaveProgress(
            numbers = numbersToSave,
            progress = progress,
            namingPreferenceStore = namingPreferenceStore,
            defaultNamingOptions = effectiveNamingOptions,
            snapshot = snapshot,
            comparison = limitedComparison,
            sessionSavedNumbers = sessionSavedNumbers,
            uiState = uiState,
        )
    }
}
