/*
 * Holds the mobile API endpoint URLs, all built from one base URL, and the connection and read
 * timeouts in milliseconds.
 */
package cloud.telsara.extractor.mobile

object MobileAppConfig {
    const val BASE_URL = "https://api.vendor.example/api/mobile-tool"
    const val BOOTSTRAP_URL = "${BASE_URL}/bootstrap"
    const val TRIAL_GRANT_URL = "${BASE_URL}/trial/grant"
    const val TUTORIALS_URL = "${BASE_URL}/tutorials"

    const val CONNECT_TIMEOUT_MILLIS = 15_000
    const val READ_TIMEOUT_MILLIS = 25_000
}
