/*
 * Holds the license server endpoint, the app identity sent with each request, and two time
 * windows.
 */
package cloud.telsara.extractor.license

import cloud.telsara.extractor.BuildConfig

object LicenseConfig {
    const val BASE_URL = "https://license.toolvault.example/api/mobile-tool/licenses"
    const val ACTIVATE_PATH = "/activate"
    const val VALIDATE_PATH = "/validate"

    val appId: String get() = BuildConfig.APPLICATION_ID
    val appVersion: String get() = BuildConfig.VERSION_NAME
    /**
     * 24 hours is 86,400,000 ms; the window below is 15 minutes, 900,000 ms.
     */
    const val OFFLINE_GRACE_PERIOD_MILLIS: Long = 24L * 60L * 60L * 1000L
    const val OPERATION_VALIDATION_MAX_AGE_MILLIS: Long = 15L * 60L * 1000L
}
