/*
 * Plain JUnit tests, without Robolectric, for rules that need no Android runtime. They cover phone
 * number normalization, contact naming and its limits, grouping numbers by country, hex key
 * parsing, and DatabasePreparer refusing payloads that are not SQLite. TemporaryFolder gives the
 * last test a fresh directory that is removed afterwards.
 */
package cloud.telsara.extractor.processing

import java.io.File
import java.util.zip.DeflaterOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ProcessingRulesTest {
    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun normalizerKeepsPhoneJidsAndRefusesOtherIds() {
        assertEquals("+967771234567", PhoneNumberNormalizer.normalize("967771234567@s.whatsapp.net", null))
        // The device suffix ".0:12" after the user digits is dropped, leaving the plain number.
        assertEquals("+967771234567", PhoneNumberNormalizer.normalize("967771234567.0:12@s.whatsapp.net", null))
        assertEquals("+201001234567", PhoneNumberNormalizer.normalize(" +20 100 123-4567 ", null))
        assertEquals("+966501234567", PhoneNumberNormalizer.normalize(null, "966501234567"))
        // A jid whose user is "0" yields no number, so the second argument is used instead.
        assertEquals("+966501234567", PhoneNumberNormalizer.normalize("0@s.whatsapp.net", "966501234567"))
        // Group, broadcast and newsletter jids are refused. So are a number with a leading 0, one
        // of only 5 digits and one containing letters. Each input doubles as the assertion
        // message, so a failure names the input.
        listOf("120363012345678901@g.us", "status@broadcast", "120363111@newsletter", "0123456789", "12345", "abc123456789")
            .forEach { assertNull(it, PhoneNumberNormalizer.normalize(it, null)) }
        // An unmapped LID is no phone number, even though jid.user holds its digits.
        assertNull(PhoneNumberNormalizer.normalize("111122223333444@lid", "111122223333444"))
    }

    @Test
    fun namingBuildsNamesWithinTheScreenLimits() {
        val sequence = ContactNamingOptions(ContactNamingMode.CUSTOM_SEQUENCE, "عميل", 7, 3)
        assertEquals("+967771234567", ContactNamingOptions.phoneNumber().nameFor("+967771234567", 4))
        // Start 7 plus index 1 is 8, padded to 3 digits as 008.
        assertEquals("عميل 008", sequence.nameFor("+967771234567", 1))
        // 999 + 1 = 1000 is wider than the padding and is written in full, not cut.
        assertEquals("عميل 1000", sequence.copy(startNumber = 999).nameFor("x", 1))

        // A blank prefix falls back to the default, a negative start becomes 0 and padding 12 is
        // capped at 8. Padding 0 is raised to 1, and a 50-character prefix is cut to 40.
        val wild = ContactNamingOptions(ContactNamingMode.CUSTOM_SEQUENCE, "   ", -3, 12)
        assertEquals("عميل", wild.normalizedPrefix)
        assertEquals(0, wild.normalizedStartNumber)
        assertEquals(8, wild.normalizedPadding)
        assertEquals(1, wild.copy(padding = 0).normalizedPadding)
        assertEquals(40, wild.copy(prefix = "ب".repeat(50)).normalizedPrefix.length)
    }

    @Test
    fun recommendedStartContinuesAfterTheHighestMatchingName() {
        val options = ContactNamingOptions(ContactNamingMode.CUSTOM_SEQUENCE, "عميل", 1, 3)
        // Only "عميل 041" has the prefix, then a space, then just a number. The others lack the
        // space, use a different word or have trailing text, so the result is 41 + 1 = 42.
        val names = listOf("عميل 041", "عميل7", "أحمد 99", "عميلة 500", "عميل 12 ب")
        assertEquals(42, options.recommendedStart(names))
        // A start number above the highest match (50 > 42) is kept, not lowered.
        assertEquals(50, options.copy(startNumber = 50).recommendedStart(names))
        // With no names, the configured start number is returned.
        assertEquals(1, options.recommendedStart(emptyList()))
    }

    @Test
    fun countryGroupsMergePalestinePutArabCountriesFirstAndUnknownLast() {
        // +970 and +972 both fall in PS. Arab countries come first, then the rest, then the
        // unknown group for "12345".
        val groups = PhoneCountryClassifier.group(
            listOf("+970599123456", "+972501234567", "+966501234567", "+16502530000", "12345")
        )

        assertEquals(listOf("SA", "PS", "US", PhoneCountryClassifier.UNKNOWN_KEY), groups.map { it.key })
        val palestine = groups[1]
        assertEquals(2, palestine.count)
        assertEquals("+970 / +972", palestine.callingCodeLabel)
        assertEquals(970, palestine.callingCode)
        // The PS label joins both codes while callingCode is 970. A query matches the name, either
        // code, or is blank.
        assertTrue(palestine.matchesQuery("palestine") && palestine.matchesQuery("972") && palestine.matchesQuery(" "))
        assertTrue(groups[0].matchesQuery("+96"))
        assertFalse(groups[2].matchesQuery("+96"))
        assertTrue(groups[3].isUnknown)
        assertNull(groups[3].callingCode)
        // The unknown group has no calling code and an empty label.
        assertEquals("", groups[3].callingCodeLabel)
    }

    @Test
    fun badKeysAndNonDatabasePayloadsAreRefusedWithTheirCodes() {
        try {
            // Non-hex characters fail as INVALID_KEY. Leading whitespace and mixed case are
            // accepted, giving 32 bytes.
            BackupCrypto.parseHexKey("zz".repeat(32))
            fail()
        } catch (e: ExtractionException) {
            assertEquals(ExtractionErrorCode.INVALID_KEY, e.code)
        }
        assertEquals(32, BackupCrypto.parseHexKey(" " + "Ab".repeat(32)).size)

        val payload = temp.newFile("payload")
        // The file is a valid zlib stream whose inflated content is not SQLite. It must fail as
        // INVALID_DATABASE and leave no output file.
        DeflaterOutputStream(payload.outputStream()).use { it.write("plain text, not SQLite".toByteArray()) }
        val database = File(temp.root, "out.db")
        try {
            DatabasePreparer.prepare(payload, database)
            fail()
        } catch (e: ExtractionException) {
            assertEquals(ExtractionErrorCode.INVALID_DATABASE, e.code)
        }
        assertFalse(database.exists())
    }
}
