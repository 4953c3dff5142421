/*
 * Holds one group of numbers as the country classifier produced it, with derived labels and a
 * free-text search over the name, codes and aliases.
 */
package cloud.telsara.extractor.processing

import java.util.Locale

/**
 * One country (or the unknown bucket) as PhoneCountryClassifier groups numbers. key is the region
 * code, PhoneCountryClassifier.PALESTINE_KEY or PhoneCountryClassifier.UNKNOWN_KEY.
 */
data class CountryNumberGroup(
    val key: String,
    val regionCode: String?,
    val displayName: String,
    val callingCodes: Set<Int>,
    val numbers: List<String>,
    val isArabCountry: Boolean,
    val searchAliases: Set<String> = emptySet()
) {
    val isUnknown: Boolean
        get() = key == PhoneCountryClassifier.UNKNOWN_KEY

    val count: Int
        get() = numbers.size

    /**
     * The lowest calling code, or null when no number carried one.
     */
    val callingCode: Int?
        get() = callingCodes.minOrNull()

    /**
     * Example: "+970 / +972" for the merged Palestine group; empty without calling codes.
     */
    val callingCodeLabel: String
        get() = callingCodes.sorted().joinToString(" / ") { "+$it" }

    /**
     * A blank query matches every group. Otherwise the name, region code, aliases and calling
     * codes are searched; "+96" and "96" both match +967.
     */
    fun matchesQuery(query: String): Boolean {
        // Locale.ROOT keeps case folding the same whatever the device locale.
        val clean = query.trim().lowercase(Locale.ROOT)
        if (clean.isEmpty()) return true
        // A leading plus is dropped so a typed calling code compares as digits.
        val digits = clean.removePrefix("+")
        // Name and aliases match as substrings, key and region code only exactly, calling codes
        // only as digit prefixes: "+97" matches 970, 971 and 972.
        return displayName.lowercase(Locale.ROOT).contains(clean) ||
            key.lowercase(Locale.ROOT) == clean ||
            regionCode?.lowercase(Locale.ROOT) == clean ||
            searchAliases.any { it.lowercase(Locale.ROOT).contains(clean) } ||
            (digits.isNotEmpty() && digits.all { it in '0'..'9' } && callingCodes.any { it.toString().startsWith(digits) })
    }
}
