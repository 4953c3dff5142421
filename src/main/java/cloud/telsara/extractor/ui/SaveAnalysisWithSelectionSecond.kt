package cloud.telsara.extractor.ui

import androidx.compose.runtime.MutableState
import cloud.telsara.extractor.data.BackupFile
import cloud.telsara.extractor.processing.ExtractionAnalysis
import cloud.telsara.extractor.session.ExtractionSessionStore
import cloud.telsara.extractor.session.ExtractionSessionSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveAnalysisWithSelectionSecond(
    sessionStore: ExtractionSessionStore,
    sourceAnalysis: ExtractionAnalysis,
    state: AppState,
    selectedSourceKeys: MutableState<Set<String>>,
    selectedFile: MutableState<BackupFile?>,
    sessionSummary: MutableState<ExtractionSessionSummary?>
) {
    // Throws ClassCastException unless state is AppState.SourceSelection, before anything is
    // saved.
    sessionStore.saveAnalysis(
        analysis = sourceAnalysis,
        mode = (state as AppState.SourceSelection).mode,
        selectedSourceKeys = selectedSourceKeys.value,
        backupFile = selectedFile.value
    )
    // Runs after the save completes, so the refreshed summary includes it, and the Compose state
    // write happens on Main.
    withContext(Dispatchers.Main) {
        refreshSummaryAfterSaveSecond(sessionStore, sessionSummary)
    }
}
