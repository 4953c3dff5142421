/*
 * Outcomes of a key check; a wrong-length result carries the length that was found.
 */
package cloud.telsara.extractor.validation

sealed interface KeyValidationResult {
    data object Empty : KeyValidationResult
    data object Valid : KeyValidationResult
    data object InvalidCharacters : KeyValidationResult
    data class InvalidLength(val currentLength: Int) : KeyValidationResult
}
