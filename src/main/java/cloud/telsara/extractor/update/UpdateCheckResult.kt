/*
 * The three outcomes of an update check: up to date, update available, or failure with a message.
 */
package cloud.telsara.extractor.update

sealed interface UpdateCheckResult {
    data object UpToDate : UpdateCheckResult
    data class Available(val update: AppUpdateInfo) : UpdateCheckResult
    data class Failure(val message: String) : UpdateCheckResult
}
