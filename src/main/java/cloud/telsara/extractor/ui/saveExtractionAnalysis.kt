/*
 * Persists an analysis and its extraction mode to the session store, along with whichever backup
 * file is selected at call time.
 */
package cloud.telsara.extractor.ui

import androidx.compose.runtime.MutableState

import cloud.telsara.extractor.data.BackupFile
import cloud.telsara.extractor.processing.ExtractionAnalysis
import cloud.telsara.extractor.processing.ExtractionMode
import cloud.telsara.extractor.session.ExtractionSessionStore

internal suspend fun saveExtractionAnalysis(
    sessionStore: ExtractionSessionStore,
    analysis: ExtractionAnalysis,
    mode: ExtractionMode,
    selectedFile: MutableState<BackupFile?>
) {
    sessionStore.saveAnalysis(
        analysis = analysis,
        mode = mode,
        backupFile = selectedFile.value
    )
}
