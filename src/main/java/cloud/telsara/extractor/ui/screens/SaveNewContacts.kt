package cloud.telsara.extractor.ui.screens

import androidx.compose.runtime.MutableState
import cloud.telsara.extractor.google.GoogleContactsComparison
import cloud.telsara.extractor.google.GoogleContactsSnapshot
import cloud.telsara.extractor.google.GoogleSaveProgress
import cloud.telsara.extractor.processing.ContactNamingOptions
import cloud.telsara.extractor.processing.ContactNamingPreferenceStore

// Records the contacts created so far and publishes the current saving progress.
suspend fun applySaveProgress(
    numbers: List<String>,
    progress: GoogleSaveProgress,
    namingPreferenceStore: ContactNamingPreferenceStore,
    defaultNamingOptions: ContactNamingOptions,
    snapshot: GoogleContactsSnapshot,
    comparison: GoogleContactsComparison,
    sessionSavedNumbers: MutableState<Set<String>>,
    uiState: MutableState<GoogleContactsUiState>,
) {
    // Assumes numbers is in creation order, so the first progress.created entries are the
    // saved ones. With [a, b, c] and created = 2, a and b are added. Set union ignores repeats,
    // and take never exceeds the list size.
    sessionSavedNumbers.value = sessionSavedNumbers.value + numbers.take(progress.created)
    // Receives the same created count used above, not a difference from the previous call.
    namingPreferenceStore.recordGoogleCreated(defaultNamingOptions, progress.created)
    // Replaces the whole state. The quota wait flag and retry delay pass through unchanged.
    uiState.value = GoogleContactsUiState.Saving(
        snapshot = snapshot,
        comparison = comparison,
        created = progress.created,
        total = progress.total,
        waitingForQuota = progress.waitingForQuota,
        retryAfterSeconds = progress.retryAfterSeconds,
    )
}
