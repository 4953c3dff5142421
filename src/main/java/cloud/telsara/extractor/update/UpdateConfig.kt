/*
 * Endpoint plus the connect and read timeouts, in milliseconds, used by UpdateApi for update
 * checks.
 */
package cloud.telsara.extractor.update

object UpdateConfig {
    const val LATEST_UPDATE_URL = "https://license.appvendor.example/api/mobile-tool/app-updates/latest"
    const val CONNECT_TIMEOUT_MILLIS = 15_000
    const val READ_TIMEOUT_MILLIS = 25_000
}
