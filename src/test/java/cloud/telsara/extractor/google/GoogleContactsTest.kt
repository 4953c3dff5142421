/*
 * Exercises the contacts comparison and the People API client together against local stub servers
 * under Robolectric. StubServers is started and then reset before every test, so contacts seeded
 * by one test never reach another.
 */
package cloud.telsara.extractor.google

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class GoogleContactsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun up() {
        StubServers.start()
        StubServers.reset()
    }

    @Test
    fun comparingAndSavingCreatesExactlyTheNewNumbers() {
        // The token and account email come from the authorization client asking for the contacts
        // scope, and the same email keys the stub's contact store.
        val request = AuthorizationRequest.builder().setRequestedScopes(listOf(Scope(GoogleContactsConfig.CONTACTS_SCOPE))).build()
        val authorization = Identity.getAuthorizationClient(context).authorize(request).result
        val token = authorization.accessToken!!
        val email = authorization.toGoogleSignInAccount()!!.email!!
        // The seeded numbers are written in other formats; the assertions below expect them to
        // match their plain +-prefixed forms in the selection.
        StubServers.people.addContact(email, "أحمد", "+966 50 000 0001")
        StubServers.people.addContact(email, "سارة", "00971501234567")
        val api = GooglePeopleApi()

        val before = api.loadContacts(token, email)
        val comparison = GoogleContactsComparator.compare(
            selectedNumbers = listOf("+966500000003", "+966500000001", "+201000000002", "+971501234567"),
            existingNormalizedNumbers = before.normalizedPhoneNumbers,
        )
        val progress = mutableListOf<GoogleSaveProgress>()
        // Only the new numbers are created, named by position: the first new number gets suffix 1
        // and the second gets suffix 2.
        val result = api.createContacts(
            token,
            comparison.newNumbers.mapIndexed { index, number -> GoogleContactToCreate("عميل ${index + 1}", number) },
            onProgress = { progress += it },
        )

        assertEquals(listOf("+966500000001", "+971501234567"), comparison.existingNumbers)
        assertEquals(listOf("+966500000003", "+201000000002"), comparison.newNumbers)
        assertEquals(GoogleSaveResult(requestedCount = 2, createdCount = 2), result)
        // Two contacts produce a single progress report carrying the final count, not one report
        // per contact.
        assertEquals(listOf(GoogleSaveProgress(created = 2, total = 2)), progress)
        // drop(2) skips the two seeded contacts, so only the created ones are compared, in
        // creation order.
        assertEquals(
            listOf("عميل 1" to "+966500000003", "عميل 2" to "+201000000002"),
            StubServers.people.contactsOf(email).drop(2),
        )
        val after = api.loadContacts(token, email)
        // After the save every selected number, old or new, is in the account: two seeded plus two
        // created makes four.
        assertEquals(4, after.contactCount)
        assertEquals(comparison.sourceNumbers.toSet(), after.normalizedPhoneNumbers)
    }

    @Test
    fun aTokenTheSignInStandInDidNotIssueIsRefused() {
        val error = assertThrows(GooglePeopleApiException::class.java) {
            GooglePeopleApi().loadContacts("ya29.not-issued-here")
        }

        // A refused token surfaces as HTTP 401 and is not mistaken for a quota error.
        assertEquals(401, error.httpCode)
        assertFalse(error.isQuotaError)
    }
}
