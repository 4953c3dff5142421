/*
 * Bundles the current plan, trial, plan list and tutorials, with a fallback built from local
 * license state through initial.
 */
package cloud.telsara.extractor.mobile

data class MobileBootstrap(
    val configVersion: String?,
    val plan: MobilePlanInfo,
    val trial: MobileTrialInfo,
    val plans: List<MobilePlanInfo>,
    val tutorials: List<MobileTutorial>,
    val authoritative: Boolean = true,
) {
    /**
     * The first matching slug wins, so a duplicate slug hides later entries; returns null if none
     * match.
     */
    fun tutorial(slug: String): MobileTutorial? = tutorials.firstOrNull { it.slug == slug }

    companion object {
        /**
         * A licensed device gets an unlimited paid_legacy plan, otherwise a free plan; neither has
         * a contact limit or features, the trial is unavailable, and authoritative is false.
         */
        fun initial(isLocallyLicensed: Boolean) = MobileBootstrap(
            configVersion = null,
            plan = MobilePlanInfo(
                key = if (isLocallyLicensed) "paid_legacy" else "free",
                name = if (isLocallyLicensed) "الخطة المدفوعة" else "الخطة المجانية",
                isPaid = isLocallyLicensed,
                isUnlimited = isLocallyLicensed,
                contactLimit = null,
                features = emptySet(),
            ),
            trial = MobileTrialInfo(0, 0, 0, 0, exhausted = false, available = false),
            plans = emptyList(),
            tutorials = emptyList(),
            authoritative = false,
        )
    }
}
