/*
 * Carries the license server's decision and message; server time, device token and license summary
 * are optional and default to null.
 */
package cloud.telsara.extractor.license

data class LicenseServerResponse(
    val allowed: Boolean,
    val errorCode: String,
    val message: String,
    val serverTime: String? = null,
    val deviceToken: String? = null,
    val license: LicenseSummary? = null,
)
