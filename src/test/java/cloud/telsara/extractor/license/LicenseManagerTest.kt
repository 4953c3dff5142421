/*
 * Tests LicenseManager activation, periodic revalidation and offline start-up against the stub
 * servers, using Robolectric's system clock to move time forward. offline swaps the default proxy
 * selector for the length of one suspend block. storeValidation writes a successful validation
 * straight into SecureLicenseStore, so a test can begin from an activated state.
 */
package cloud.telsara.extractor.license

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class LicenseManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * storeValidation stores this same summary, and the tests expect it back inside Allowed
     * results.
     */
    private val summary = LicenseSummary(status = "active", expiresAt = null, remainingDays = 30, maxDevices = 2, usedDevices = 1)

    @Before
    fun up() {
        StubServers.start()
        StubServers.reset()
    }

    /** Every request goes to a proxy on a closed local port, so each connection is refused. */
    private fun <T> offline(block: suspend () -> T): T {
        val previous = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 9)))
            override fun connectFailed(uri: URI, address: SocketAddress, error: IOException) = Unit
        })
        // finally restores the previous selector even when the block throws, so later tests are
        // not left offline.
        return try {
            runBlocking { block() }
        } finally {
            ProxySelector.setDefault(previous)
        }
    }

    /**
     * Records the validation as happening now; a null expiresAt stores no expiry.
     */
    private fun storeValidation(expiresAt: Instant?) = SecureLicenseStore(context)
        .saveSuccessfulValidation("device-token", Instant.now().toString(), expiresAt?.toString(), summary)

    @Test
    fun activationIsRefusedWithTheServersCodeAndMappedMessage() {
        val manager = LicenseManager(context)

        // The surrounding spaces are passed on purpose. The stub still refuses the code, and the
        // server's error code comes back beside the mapped local message.
        val result = runBlocking { manager.activate("  TV-ABCD-1234-EFGH  ") }

        assertEquals(LicenseAccessResult.NeedsActivation("كود التفعيل غير صحيح.", "LICENSE_NOT_FOUND"), result)
        // A refused activation leaves no token behind.
        assertFalse(manager.hasStoredToken())
    }

    @Test
    fun activationWithoutAConnectionAsksForOne() {
        val result = offline { LicenseManager(context).activate("TV-ABCD-1234-EFGH") }

        assertTrue(result is LicenseAccessResult.ConnectionRequired)
    }

    @Test
    fun shortCodeIsRefusedBeforeAnyRequest() {
        // Offline, so a request would have ended in ConnectionRequired.
        val result = offline { LicenseManager(context).activate("  abc12  ") }

        // The cast also checks the result type, since any result other than NeedsActivation fails
        // the test.
        assertEquals("INVALID_INPUT", (result as LicenseAccessResult.NeedsActivation).errorCode)
    }

    @Test
    fun operationsRevalidateOnlyAfterFifteenMinutesAndARefusalClearsTheToken() {
        storeValidation(expiresAt = null)
        val manager = LicenseManager(context)

        // The server refuses every token, so Allowed means it was not asked.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15))
        assertEquals(LicenseAccessResult.Allowed(licenseSummary = summary), runBlocking { manager.checkBeforeOperation() })

        // Exactly fifteen minutes still counts as fresh; one millisecond more forces a server
        // check.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        val result = runBlocking { manager.checkBeforeOperation() }

        assertEquals("TOKEN_INVALID", (result as LicenseAccessResult.NeedsActivation).errorCode)
        // The refusal both reports TOKEN_INVALID and removes the stored token.
        assertFalse(manager.hasStoredToken())
    }

    @Test
    fun offlineStartupIsAllowedForTwentyFourHoursAndNeverPastExpiry() {
        storeValidation(expiresAt = Instant.now().plus(Duration.ofDays(3)))
        val manager = LicenseManager(context)

        ShadowSystemClock.advanceBy(Duration.ofHours(23))
        assertEquals(LicenseAccessResult.Allowed(offline = true, licenseSummary = summary), offline { manager.checkAtStartup() })
        // Twenty-five hours after the last validation is past the offline window, so a connection
        // is required. Unlike after a refusal, the token is kept.
        ShadowSystemClock.advanceBy(Duration.ofHours(2))
        assertTrue(offline { manager.checkAtStartup() } is LicenseAccessResult.ConnectionRequired)
        assertTrue(manager.hasStoredToken())

        // Expiry is judged on the server's time plus the elapsed time, inside the 24 hours too.
        storeValidation(expiresAt = Instant.now().plus(Duration.ofHours(1)))
        // Two hours after a fresh validation with one hour left: still inside the offline window,
        // but already past expiry.
        ShadowSystemClock.advanceBy(Duration.ofHours(2))
        assertTrue(offline { manager.checkAtStartup() } is LicenseAccessResult.ConnectionRequired)
    }

    @Test
    fun knownCodesGetLocalTextAndUnknownOnesTheServersMessage() {
        // A known code gets local text and the server's message is ignored, while an unknown code
        // passes the server's message through.
        assertEquals("تم إيقاف هذا الترخيص.", LicenseMessageMapper.messageFor("license_suspended", "Suspended by admin"))
        assertEquals("Seat moved to another team", LicenseMessageMapper.messageFor("SEAT_MOVED", "Seat moved to another team"))
        // A whitespace-only server message counts as missing, so the generic local text is used.
        assertEquals("تعذر التحقق من الترخيص.", LicenseMessageMapper.messageFor("SEAT_MOVED", "  "))
    }
}
