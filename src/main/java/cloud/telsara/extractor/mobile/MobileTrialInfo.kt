/*
 * Trial counters; remaining and exhausted are stored as given, not derived from limit and used.
 */
package cloud.telsara.extractor.mobile

data class MobileTrialInfo(
    val limit: Int,
    val used: Int,
    val reserved: Int = 0,
    val remaining: Int,
    val exhausted: Boolean,
    val available: Boolean = true,
)
