/*
 * Turns raw contact values into "+digits" or null: a value on a non-phone JID server is refused,
 * the user part loses its agent and device, and only 7 to 15 digits not starting with 0 are kept.
 */
package cloud.telsara.extractor.processing

import java.util.Locale

/**
 * Turns a WhatsApp JID or a typed number into "+digits", the international form that
 * PhoneCountryClassifier parses.
 */
object PhoneNumberNormalizer {

    private val phoneServers = setOf("s.whatsapp.net", "c.us")
    private val separators = setOf('+', ' ', '-', '(', ')', '.')

    /**
     * raw is tried first and alternate (such as the jid.user column) only when raw gives no
     * number. A JID on any server other than a phone one (groups "@g.us", "@broadcast" including
     * status, "@newsletter", "@lid" and the like) gives null, whatever alternate holds, because
     * its user part is no phone number. Example: "967771234567:3@s.whatsapp.net" gives
     * "+967771234567".
     */
    fun normalize(raw: String?, alternate: String?): String? {
        // Lowercasing lets server names match whatever their case.
        val rawValue = raw?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (rawValue.isNotEmpty()) {
            if (!isPhoneValue(rawValue)) return null
            // A phone value that yields no number falls through to alternate.
            numberFrom(rawValue)?.let { return it }
        }
        val alternateValue = alternate?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (alternateValue.isEmpty() || !isPhoneValue(alternateValue)) return null
        return numberFrom(alternateValue)
    }

    /**
     * A value without '@' is treated as a typed number.
     */
    private fun isPhoneValue(value: String): Boolean =
        !value.contains('@') || value.substringAfterLast('@') in phoneServers

    private fun numberFrom(value: String): String? {
        // In a JID the user part may carry an agent and a device, as in "user.0:12@server".
        val user = if (value.contains('@')) {
            value.substringBefore('@').substringBefore(':').substringBefore('.')
        } else {
            value
        }
        if (!user.all { it in '0'..'9' || it in separators }) return null
        // Separators are dropped only now: "(967) 771-234-567" gives "+967771234567".
        val digits = user.filter { it in '0'..'9' }
        // E.164 allows at most 15 digits, and no country code starts with 0.
        return if (digits.length in 7..15 && !digits.startsWith('0')) "+$digits" else null
    }
}
