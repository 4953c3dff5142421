/*
 * An IOException that also carries the HTTP status, an optional error code and the names of fields
 * that failed validation.
 */
package cloud.telsara.extractor.mobile

import java.io.IOException

class MobileApiException(
    val httpStatus: Int,
    val errorCode: String?,
    val validationFields: Set<String>,
    message: String,
) : IOException(message)
