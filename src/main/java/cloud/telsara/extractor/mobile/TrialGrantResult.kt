/*
 * Carries the outcome of a trial grant along with its trial details.
 */
package cloud.telsara.extractor.mobile

data class TrialGrantResult(
    val granted: Boolean,
    val grantedCount: Int,
    val trial: MobileTrialInfo,
    val resultSetId: String?
)
