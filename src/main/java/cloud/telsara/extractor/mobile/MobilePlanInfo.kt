/*
 * One plan's price, visibility, contact limit and feature keys, as tested by featureEnabled.
 */
package cloud.telsara.extractor.mobile

data class MobilePlanInfo(
    val key: String,
    val name: String,
    val isPaid: Boolean,
    val isUnlimited: Boolean,
    val contactLimit: Int?,
    val features: Set<String>,
    val currency: String? = null,
    val price: String? = null,
    val oldPrice: String? = null,
    val badge: String? = null,
    val offerEnabled: Boolean = false,
    val isVisible: Boolean = true,
) {
    /**
     * Exact, case-sensitive match; an empty set disables every feature, even on unlimited plans.
     */
    fun featureEnabled(key: String): Boolean = features.contains(key)
}
