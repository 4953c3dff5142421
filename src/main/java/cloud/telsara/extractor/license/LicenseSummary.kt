/*
 * Summarizes a license's status, expiry and device usage; every field is nullable.
 */
package cloud.telsara.extractor.license

data class LicenseSummary(
    val status: String?,
    val expiresAt: String?,
    val remainingDays: Int?,
    val maxDevices: Int?,
    val usedDevices: Int?,
)
