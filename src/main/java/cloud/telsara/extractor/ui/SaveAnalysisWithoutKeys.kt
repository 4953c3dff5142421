/*
 * Runs the same save-then-refresh sequence as saveAnalysisWithSelection, but records an empty key
 * set instead of a user selection.
 */
package cloud.telsara.extractor.ui

import androidx.compose.runtime.MutableState
import cloud.telsara.extractor.data.BackupFile
import cloud.telsara.extractor.processing.ExtractionAnalysis
import cloud.telsara.extractor.session.ExtractionSessionStore
import cloud.telsara.extractor.session.ExtractionSessionSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveAnalysisWithoutKeys(
    sessionStore: ExtractionSessionStore,
    sourceAnalysis: ExtractionAnalysis,
    state: AppState,
    selectedFile: MutableState<BackupFile?>,
    sessionSummary: MutableState<ExtractionSessionSummary?>
) {
    sessionStore.saveAnalysis(
        analysis = sourceAnalysis,
        mode = (state as AppState.SourceSelection).mode,
        selectedSourceKeys = emptySet(),
        backupFile = selectedFile.value
    )
    // The summary lands in Compose MutableState, so the refresh switches to the main dispatcher
    // only after the save has returned.
    withContext(Dispatchers.Main) {
        refreshSummaryAfterSave(sessionStore, sessionSummary)
    }
}
