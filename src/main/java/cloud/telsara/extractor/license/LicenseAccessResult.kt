/*
 * Outcomes of a license check: access granted, possibly offline with a summary; activation needed,
 * with an optional message and error code; or a connection required.
 */
package cloud.telsara.extractor.license

sealed interface LicenseAccessResult {
    data class Allowed(
        val offline: Boolean = false,
        val licenseSummary: LicenseSummary? = null,
    ) : LicenseAccessResult

    data class NeedsActivation(
        val message: String? = null,
        val errorCode: String? = null,
    ) : LicenseAccessResult

    data class ConnectionRequired(
        val message: String,
    ) : LicenseAccessResult
}
