/*
 * Models each state of a Google contacts screen as one sealed type, so a when over it can be
 * checked for every case; the snapshot is carried from Ready through Saving to Saved.
 */
package cloud.telsara.extractor.ui.screens

import cloud.telsara.extractor.google.GoogleContactsComparison
import cloud.telsara.extractor.google.GoogleContactsSnapshot

sealed interface GoogleContactsUiState {
    data object Loading : GoogleContactsUiState
    data object NotConnected : GoogleContactsUiState
    /**
     * Only here may comparison be null; Saving and Saved both require one.
     */
    data class Ready(val snapshot: GoogleContactsSnapshot, val comparison: GoogleContactsComparison?) : GoogleContactsUiState
    /**
     * Progress is created out of total; the quota fields default to false and zero, so a plain
     * progress update carries no wait.
     */
    data class Saving(
        val snapshot: GoogleContactsSnapshot,
        val comparison: GoogleContactsComparison,
        val created: Int,
        val total: Int,
        val waitingForQuota: Boolean = false,
        val retryAfterSeconds: Int = 0,
    ) : GoogleContactsUiState
    data class Saved(
        val snapshot: GoogleContactsSnapshot,
        val comparison: GoogleContactsComparison,
        val created: Int,
    ) : GoogleContactsUiState
    data class Failure(val message: String) : GoogleContactsUiState
}
