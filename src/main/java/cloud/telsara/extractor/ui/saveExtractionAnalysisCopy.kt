package cloud.telsara.extractor.ui

import androidx.compose.runtime.MutableState

import cloud.telsara.extractor.data.BackupFile
import cloud.telsara.extractor.processing.ExtractionAnalysis
import cloud.telsara.extractor.processing.ExtractionMode
import cloud.telsara.extractor.session.ExtractionSessionStore

internal suspend fun saveExtractionAnalysisCopy(
    sessionStore: ExtractionSessionStore,
    analysis: ExtractionAnalysis,
    mode: ExtractionMode,
    selectedFile: MutableState<BackupFile?>
) {
    // The selected file is read once, when this runs. If no file is selected, a null source file
    // is passed to the store.
    sessionStore.saveAnalysis(
        analysis = analysis,
        mode = mode,
        backupFile = selectedFile.value
    )
}
