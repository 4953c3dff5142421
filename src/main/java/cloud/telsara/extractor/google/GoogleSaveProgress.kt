/*
 * Progress reported by createContacts, including countdowns while it waits between requests.
 */
package cloud.telsara.extractor.google

data class GoogleSaveProgress(
    val created: Int,
    val total: Int,
    val waitingForQuota: Boolean = false,
    val retryAfterSeconds: Int = 0
)
