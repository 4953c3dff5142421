/*
 * Holds one license call outcome: a server reply with its HTTP status, or a network failure
 * message.
 */
package cloud.telsara.extractor.license

sealed interface LicenseRemoteResult {
    data class Response(val httpStatus: Int, val body: LicenseServerResponse) : LicenseRemoteResult
    data class NetworkFailure(val message: String) : LicenseRemoteResult
}
