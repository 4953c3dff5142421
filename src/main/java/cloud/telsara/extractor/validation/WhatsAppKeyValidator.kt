/*
 * Checks a key in this order: empty, then non-hex characters, then a length other than 64, and
 * reports only the first failure.
 */
package cloud.telsara.extractor.validation

object WhatsAppKeyValidator {
    private val hexCharacter = Regex("^[0-9a-fA-F]$")
    private const val KEY_LENGTH = 64
    fun validate(value: String): KeyValidationResult = when {
        value.isEmpty() -> KeyValidationResult.Empty
        !value.all { it.toString().matches(hexCharacter) } -> KeyValidationResult.InvalidCharacters
        value.length != KEY_LENGTH -> KeyValidationResult.InvalidLength(value.length)
        else -> KeyValidationResult.Valid
    }
    /**
     * A paste of 70 hex digits is cut to 64, so validate then gives Valid rather than
     * InvalidLength.
     */
    fun sanitize(value: String): String = value.filterNot(Char::isWhitespace).take(KEY_LENGTH)
}
