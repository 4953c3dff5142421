/*
 * Lists every screen or phase the UI can be in as one closed set of states, so a when over
 * AppState can be checked for completeness. Some states carry the data their screen needs, such as
 * the extraction mode, progress, result, or a message and code.
 */
package cloud.telsara.extractor.ui

import cloud.telsara.extractor.processing.ExtractionMode
import cloud.telsara.extractor.processing.ExtractionProgress
import cloud.telsara.extractor.processing.ExtractionResult

sealed interface AppState {
    data object Splash : AppState
    data object Home : AppState
    data class SourceSelection(val mode: ExtractionMode) : AppState
    data class Processing(val progress: ExtractionProgress) : AppState
    data class Success(val result: ExtractionResult) : AppState

    data class LicenseChecking(val message: String) : AppState
    data class LicenseConnection(val message: String) : AppState
    /**
     * Both message and code default to null, so this screen can be shown without either.
     */
    data class Activation(val message: String? = null, val code: String? = null) : AppState
    data class PlanChoice(val message: String? = null, val code: String? = null) : AppState

    data object Subscription : AppState
    data object NamingSettings : AppState
    data object NamingBeforeExport : AppState
    data object CountryFilter : AppState
    data object ContactUs : AppState
    data object ContactSplitter : AppState
    data object Tutorials : AppState
    data object Notifications : AppState

    data class Error(val message: String, val code: String) : AppState

    data class GoogleContacts(val returnResult: ExtractionResult? = null) : AppState

    data object Updates : AppState
}
