/*
 * Groups raw phone number strings by country using libphonenumber. For each input, group calls
 * classify and records the number, region code and calling codes under the resulting key in
 * insertion-ordered maps. It then builds one CountryNumberGroup per key, with a name from
 * countryDisplayName. Numbers with calling code 970 or 972, or region PS or IL, share the single
 * PS group. Unparseable or regionless numbers fall under UNKNOWN_KEY. The result puts groups
 * flagged isUnknown last and Arab countries first.
 */
package cloud.telsara.extractor.processing

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale

object PhoneCountryClassifier {

    const val PALESTINE_KEY = "PS"
    const val UNKNOWN_KEY = "__UNKNOWN__"

    private val phoneUtil = PhoneNumberUtil.getInstance()
    private val arabicLocale: Locale = Locale.forLanguageTag("ar")
    private val arabRegionCodes = setOf(
        "DZ", "BH", "KM", "DJ", "EG", "IQ", "JO", "KW", "LB", "LY",
        "MR", "MA", "OM", "PS", "QA", "SA", "SO", "SD", "SY", "TN",
        "AE", "YE"
    )

    fun group(numbers: Collection<String>): List<CountryNumberGroup> {
        if (numbers.isEmpty()) return emptyList()

        // Keyed by classification key; linkedMapOf keeps first-seen order until the final sort.
        val numbersByKey = linkedMapOf<String, MutableList<String>>()
        val regionCodeByKey = linkedMapOf<String, String?>()
        val callingCodesByKey = linkedMapOf<String, MutableSet<Int>>()

        numbers.forEach { rawNumber ->
            val classification = classify(rawNumber)
            numbersByKey.getOrPut(classification.key) { mutableListOf() }.add(rawNumber)
            // Overwritten for every number, but all numbers under one key yield the same region,
            // so the last write agrees with earlier ones.
            regionCodeByKey[classification.key] = classification.regionCode
            classification.callingCode?.let {
                callingCodesByKey.getOrPut(classification.key) { linkedSetOf() }.add(it)
            }
        }

        return numbersByKey.map { (key, values) ->
            val regionCode = regionCodeByKey[key]
            val isPalestine = key == PALESTINE_KEY
            CountryNumberGroup(
                key = key,
                regionCode = regionCode,
                displayName = countryDisplayName(regionCode, isPalestine),
                callingCodes = callingCodesByKey[key].orEmpty(),
                numbers = values.sorted(),
                isArabCountry = isPalestine || regionCode in arabRegionCodes,
                searchAliases = if (isPalestine) {
                    setOf("فلسطين", "palestine", "+970", "+972", "970", "972", "PS", "IL")
                } else {
                    emptySet()
                }
            )
        }.sortedWith(
            compareBy<CountryNumberGroup> { it.isUnknown }
                .thenBy { if (it.isArabCountry) 0 else 1 }
                .thenBy { it.displayName }
                .thenBy { it.callingCode ?: Int.MAX_VALUE }
        )
    }

    private fun classify(number: String): Classification {
        return try {
            // With default region "ZZ", only numbers written in international + form parse; others
            // throw and land in the unknown group.
            val parsed = phoneUtil.parse(number, "ZZ")
            val region = phoneUtil.getRegionCodeForNumber(parsed)
                ?.uppercase(Locale.US)
                ?.takeIf { it.length == 2 }
            val callingCode = parsed.countryCode.takeIf { it > 0 }
            // A number whose calling code is 972 is reported by the library as region IL, yet it
            // still gets key PS here.
            if (callingCode == 970 || callingCode == 972 || region == PALESTINE_KEY || region == "IL") {
                Classification(PALESTINE_KEY, PALESTINE_KEY, callingCode)
            } else if (region != null) {
                Classification(region, region, callingCode)
            } else {
                Classification(UNKNOWN_KEY, null, callingCode)
            }
        } catch (e: NumberParseException) {
            Classification(UNKNOWN_KEY, null, null)
        }
    }

    private fun countryDisplayName(regionCode: String?, isPalestine: Boolean): String {
        if (regionCode == null) return "غير محددة الدولة"
        if (isPalestine) return "فلسطين 💚"

        // An invalid region code either throws or gives a blank name; both fall back to the
        // two-letter code itself.
        return runCatching {
            Locale.Builder().setRegion(regionCode).build()
                .getDisplayCountry(arabicLocale)
                .trim()
        }.getOrDefault("")
            .ifBlank { regionCode }
    }

    private data class Classification(
        val key: String,
        val regionCode: String?,
        val callingCode: Int?
    )
}
