/*
 * Runs GoogleContactsScreen against StubAccounts and the people service in StubServers, through
 * small helpers that wait for and click nodes matching both text and a click action. One test
 * saves as a free user: numbers already in the account are left out, only an authorised new number
 * is saved, and its name continues the account's sequence. The other starts a 201-number paid
 * save, disconnects partway through and checks that the screen ends disconnected.
 */
package cloud.telsara.extractor.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cloud.telsara.extractor.processing.ContactNamingMode
import cloud.telsara.extractor.processing.ContactNamingOptions
import cloud.telsara.extractor.processing.ContactNamingPreferenceStore
import com.google.android.gms.auth.api.identity.StubAccounts
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class GoogleContactsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Before
    fun up() {
        StubServers.start()
        StubServers.reset()
    }

    /**
     * Requiring a click action skips plain text with the same words, such as a title.
     */
    private fun button(text: String): SemanticsMatcher = hasText(text) and hasClickAction()

    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun click(matcher: SemanticsMatcher, inDialog: Boolean = false) {
        waitFor(matcher)
        // Buttons in the confirmation dialog are clicked as they are, without performScrollTo.
        rule.onNode(matcher).apply { if (!inDialog) performScrollTo() }.performClick()
    }

    @Test
    fun freeUserConnectsComparesAndSavesOnlyTheAuthorisedNewNumberContinuingTheSequence() {
        val email = StubAccounts.accountEmail(rule.activity)
        // The account already holds number 1, named at 041 in the sequence.
        StubServers.people.addContact(email, "عميل 041", "+966500000001")
        val naming = ContactNamingOptions(ContactNamingMode.CUSTOM_SEQUENCE, prefix = "عميل", startNumber = 1, padding = 3)
        rule.setContent {
            GoogleContactsScreen(
                featureEnabled = true,
                isPaid = false,
                freeSaveAllowance = 1,
                sourceNumbers = listOf("+966500000001", "+966500000002", "+966500000003"),
                namingOptions = naming,
                freeAuthorizedNumbers = emptySet(),
                onRequestAuthorizedNumbers = { setOf("+966500000003") },
                onUpgrade = {},
                onBack = {},
            )
        }

        click(button("ربط حساب Google"))
        // Of the 3 numbers, number 1 is already saved, which leaves 2 new ones. The free allowance
        // is 1 and onRequestAuthorizedNumbers grants only number 3, so one contact is offered.
        click(button("حفظ 1 جهة جديدة في Google"))
        click(button("تأكيد الحفظ"), inDialog = true)
        waitFor(hasText("تم الحفظ بنجاح"))

        // Number 3 is named 042: it continues from the account's 041, not from the naming's
        // startNumber of 1.
        assertEquals(listOf("عميل 041" to "+966500000001", "عميل 042" to "+966500000003"), StubServers.people.contactsOf(email))
        // The stored sequence moves on past the saved name, to 43.
        assertEquals(43, ContactNamingPreferenceStore(rule.activity).load().startNumber)
        click(button("فصل حساب Google"))
        waitFor(button("ربط حساب Google"))
    }

    @Test
    fun disconnectingDuringASaveLeavesTheAccountDisconnected() {
        val email = StubAccounts.accountEmail(rule.activity)
        // Numbers 1 to 201, each padded to 8 digits after +9665. For example, 1 becomes
        // +966500000001.
        val numbers = (1..201).map { "+9665%08d".format(it) }
        rule.setContent {
            GoogleContactsScreen(
                featureEnabled = true,
                isPaid = true,
                freeSaveAllowance = null,
                sourceNumbers = numbers,
                namingOptions = ContactNamingOptions.phoneNumber(),
                freeAuthorizedNumbers = emptySet(),
                onRequestAuthorizedNumbers = { emptySet() },
                onUpgrade = {},
                onBack = {},
            )
        }

        click(button("ربط حساب Google"))
        click(hasText("جهة جديدة في Google", substring = true) and hasClickAction())
        click(button("تأكيد الحفظ"), inDialog = true)
        // The first batch of 200 is in; the save then pauses before the last number.
        rule.waitUntil(10_000) { StubServers.people.contactsOf(email).size == 200 }
        click(button("فصل حساب Google"))
        // Disconnecting does not stop the number already underway, so all 201 arrive.
        rule.waitUntil(30_000) { StubServers.people.contactsOf(email).size == 201 }
        // Gives the finishing save time to post any late UI state before the final checks.
        Thread.sleep(500)
        rule.waitForIdle()

        rule.onNode(button("ربط حساب Google")).assertExists()
        rule.onNode(hasText("تم الحفظ بنجاح")).assertDoesNotExist()
        rule.onNode(hasText("جاري الحفظ في Google")).assertDoesNotExist()
    }
}
