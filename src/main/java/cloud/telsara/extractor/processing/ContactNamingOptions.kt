/*
 * Builds contact names for export and Google saving: nameFor gives each number either itself or
 * the normalized prefix with a zero-padded sequence, and recommendedStart picks a start that
 * continues after names already present. The normalized values are recomputed on every read, so a
 * copy with new raw values takes effect at once.
 */
package cloud.telsara.extractor.processing

/**
 * The raw values are what the naming screen holds while editing; names are always built from the
 * normalized ones, which stay within the screen's limits.
 */
data class ContactNamingOptions(
    val mode: ContactNamingMode = ContactNamingMode.PHONE_NUMBER,
    val prefix: String = DEFAULT_PREFIX,
    val startNumber: Int = DEFAULT_START_NUMBER,
    val padding: Int = DEFAULT_PADDING
) {
    /**
     * Trimmed and cut to 40 characters; a blank prefix falls back to "عميل".
     */
    val normalizedPrefix: String
        get() = prefix.trim().take(MAX_PREFIX_LENGTH).trim().ifBlank { DEFAULT_PREFIX }

    /**
     * Negative starts become 0, larger ones 999,999,999.
     */
    val normalizedStartNumber: Int
        get() = startNumber.coerceIn(0, MAX_START_NUMBER)

    /**
     * Widths outside 1..8 are pulled to the nearer bound.
     */
    val normalizedPadding: Int
        get() = padding.coerceIn(MIN_PADDING, MAX_PADDING)

    /**
     * index counts from 0 within one export or save. Example: prefix "عميل", start 7, padding 3
     * and index 1 give "عميل 008"; a number wider than the padding is not cut.
     */
    fun nameFor(phoneNumber: String, index: Int): String = when (mode) {
        ContactNamingMode.PHONE_NUMBER -> phoneNumber
        ContactNamingMode.CUSTOM_SEQUENCE -> {
            // Long keeps start plus index from overflowing Int: 999,999,999 + 5 gives
            // 1,000,000,004.
            val sequence = normalizedStartNumber.toLong() + index
            "$normalizedPrefix ${sequence.toString().padStart(normalizedPadding, '0')}"
        }
    }

    /**
     * The start that continues after the highest "<prefix> N" among existingNames, never below
     * normalizedStartNumber. Example: "عميل 041" among the names gives 42 for start 1.
     */
    fun recommendedStart(existingNames: Collection<String>): Int {
        // The escaped prefix matches literally, spaces before the digits are optional, and at most
        // 18 digits keep the value within Long.
        val pattern = Regex("^" + Regex.escape(normalizedPrefix) + "\\s*(\\d{1,18})$")
        val highest = existingNames.mapNotNull { name ->
            pattern.find(name.trim())?.groupValues?.get(1)?.toLongOrNull()
        }.maxOrNull() ?: return normalizedStartNumber
        // Capped at MAX_START_NUMBER, so a name ending in 999999999 yields 999,999,999 again
        // instead of a larger start.
        return maxOf(normalizedStartNumber.toLong(), highest + 1).coerceAtMost(MAX_START_NUMBER.toLong()).toInt()
    }

    companion object {
        const val DEFAULT_PREFIX = "عميل"
        const val DEFAULT_START_NUMBER = 1
        const val DEFAULT_PADDING = 3
        const val MAX_PREFIX_LENGTH = 40
        const val MAX_START_NUMBER = 999_999_999
        const val MIN_PADDING = 1
        const val MAX_PADDING = 8

        /**
         * Naming by phone number with the default prefix, start and padding, which both exporters
         * take by default.
         */
        fun phoneNumber(): ContactNamingOptions = ContactNamingOptions(mode = ContactNamingMode.PHONE_NUMBER)
    }
}
