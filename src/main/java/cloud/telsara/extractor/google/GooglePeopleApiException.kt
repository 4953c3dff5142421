/*
 * Signals a failed People API HTTP call, carrying its status, message and retry hints.
 */
package cloud.telsara.extractor.google

import java.io.IOException

internal class GooglePeopleApiException(
    val httpCode: Int,
    override val message: String,
    val isQuotaError: Boolean,
    val retryAfterSeconds: Int?
) : IOException(message)
