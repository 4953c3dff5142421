/*
 * Runs the processor's backup analysis and posts each progress report through the given Handler,
 * where it refreshes the Processing state so the UI tracks progress.
 */
package cloud.telsara.extractor.ui

import android.os.Handler

import androidx.compose.runtime.MutableState

import cloud.telsara.extractor.data.BackupFile
import cloud.telsara.extractor.processing.ExtractionAnalysis
import cloud.telsara.extractor.processing.ExtractionProgress
import cloud.telsara.extractor.processing.WhatsAppBackupProcessor

internal suspend fun analyzeBackup(
    processor: WhatsAppBackupProcessor,
    file: BackupFile,
    key: String,
    mainHandler: Handler,
    appState: MutableState<AppState>
): ExtractionAnalysis {
    return processor.analyze(file, key) { progress ->
        mainHandler.post { updateProcessingState(progress, appState) }
    }
}

private fun updateProcessingState(progress: ExtractionProgress, appState: MutableState<AppState>) {
    // A report that arrives after the state has moved past Processing, such as to a finished
    // state, is dropped so it cannot overwrite that newer state.
    if (appState.value is AppState.Processing) {
        appState.value = AppState.Processing(progress)
    }
}
