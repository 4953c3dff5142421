/*
 * Chooses whether a contact's name is its number or a prefixed sequence.
 */
package cloud.telsara.extractor.processing

/**
 * Stored by name, so constants must not be renamed.
 */
enum class ContactNamingMode {
    PHONE_NUMBER,
    CUSTOM_SEQUENCE
}
