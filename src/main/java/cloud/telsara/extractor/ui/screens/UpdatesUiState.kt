/*
 * Models the update screen as checking, up to date, an available update with its info, or a
 * failure message.
 */
package cloud.telsara.extractor.ui.screens

import cloud.telsara.extractor.update.AppUpdateInfo

sealed interface UpdatesUiState {
    data object Checking : UpdatesUiState

    data object UpToDate : UpdatesUiState

    data class Available(val update: AppUpdateInfo) : UpdatesUiState

    data class Failure(val message: String) : UpdatesUiState
}
