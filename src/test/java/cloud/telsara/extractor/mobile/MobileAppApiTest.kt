/*
 * Runs MobileAppApi and MobileAppJsonParser under Robolectric against the StubServers backend. The
 * first test checks that a bootstrap call combines the free plan, the trial balance held for this
 * device and the visible paid plans. The other two tests feed the parser hand-written JSON to
 * check which alternative field shapes it accepts. Every test starts and resets the stubs first,
 * so balances from an earlier test cannot carry over.
 */
package cloud.telsara.extractor.mobile

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import cloud.telsara.extractor.license.StableLicenseDeviceIdentityProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MobileAppApiTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Runs before every test, starting the stubs and then resetting them, so each test begins
     * without data left by an earlier one.
     */
    @Before
    fun up() {
        StubServers.start()
        StubServers.reset()
    }

    @Test
    fun bootstrapGivesTheFreePlanWithTheDevicesBalanceAndThePlans() {
        val trialIdentity = TrialIdentityProvider(context)
        val api = MobileAppApi(trialIdentity, StableLicenseDeviceIdentityProvider(context))
        // The balance is keyed by the same trial device id that the api is built with, which is
        // why the bootstrap below reports a limit of 40 with 40 remaining.
        StubServers.backend.giveBalance(trialIdentity.trialDeviceId(), 40)

        // getOrThrow turns a failed Result into a thrown exception, so the test fails with its
        // cause instead of reading data from a failure.
        val bootstrap = runBlocking { api.bootstrap(null) }.getOrThrow().data

        assertEquals("free", bootstrap.plan.key)
        assertFalse(bootstrap.plan.isPaid)
        assertTrue(bootstrap.plan.featureEnabled(MobileFeatureKey.EXPORT_CSV))
        assertFalse(bootstrap.plan.featureEnabled(MobileFeatureKey.GOOGLE_CONTACTS))
        assertEquals(MobileTrialInfo(limit = 40, used = 0, reserved = 0, remaining = 40, exhausted = false), bootstrap.trial)
        // Only plans that are both paid and visible are compared, and their order must be annual,
        // then lifetime.
        assertEquals(listOf("annual", "lifetime"), bootstrap.plans.filter { it.isPaid && it.isVisible }.map { it.key })
        assertTrue(bootstrap.authoritative)
    }

    @Test
    fun topLevelFeaturesReplaceThePlansOwnAndAMissingPlanIsFree() {
        // The top-level features map counts true and {"enabled": true} as enabled, but not 0 or
        // "yes"; it gives groups and export_vcf. The plan's own list trims " groups ", drops the
        // disabled labels object and drops the empty string. There is no top-level plan, so the
        // parser falls back to the free plan.
        val bootstrap = MobileAppJsonParser.parseBootstrap(
            """{"features": {"groups": true, "labels": 0, "export_vcf": {"enabled": true}, "tutorials": "yes"},
                "plans": [{"key": "pro", "is_paid": true, "features": [" groups ", {"slug": "labels", "is_enabled": false}, ""]}]}"""
        )

        assertEquals("free", bootstrap.plan.key)
        assertEquals(setOf("groups", "export_vcf"), bootstrap.plan.features)
        assertEquals(setOf("groups"), bootstrap.plans.single().features)
    }

    @Test
    fun visibilityOfferAndTrialAcceptTheirAlternativeForms() {
        // The trial reads total as limit and used_total as used, so remaining is 10 - 3 - 2 = 5.
        // For visibility, "Hidden" and 0 mean hidden and "public" means visible. In plan b,
        // is_visible wins over visible. Only d, the plan with a badge, has offerEnabled.
        val bootstrap = MobileAppJsonParser.parseBootstrap(
            """{"trial": {"total": 10, "used_total": 3, "reserved": 2},
                "plans": [{"key": "a", "visibility": "Hidden"}, {"key": "b", "visible": false, "is_visible": true},
                          {"key": "c", "visibility": 0}, {"key": "d", "badge": "عرض", "visibility": "public"}]}"""
        )

        assertEquals(listOf(false, true, false, true), bootstrap.plans.map { it.isVisible })
        assertEquals(listOf(false, false, false, true), bootstrap.plans.map { it.offerEnabled })
        assertEquals(MobileTrialInfo(limit = 10, used = 3, reserved = 2, remaining = 5, exhausted = false), bootstrap.trial)
    }
}
