/*
 * Renders single screens with fixed inputs inside TelsaRaTheme and a right-to-left layout, through
 * the show helper. Callbacks are captured in local variables, and tests assert on them after
 * clicks. Each test calls show once, since the Compose test rule allows only one setContent per
 * test.
 */
package cloud.telsara.extractor.ui.components

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.unit.LayoutDirection
import cloud.telsara.extractor.mobile.MobileBootstrap
import cloud.telsara.extractor.mobile.MobilePlanInfo
import cloud.telsara.extractor.mobile.MobileTrialInfo
import cloud.telsara.extractor.processing.ExtractionProgress
import cloud.telsara.extractor.processing.ExtractionStage
import cloud.telsara.extractor.ui.screens.ErrorScreen
import cloud.telsara.extractor.ui.screens.ProcessingScreen
import cloud.telsara.extractor.ui.screens.SubscriptionScreen
import cloud.telsara.extractor.ui.theme.TelsaRaTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Screens built of the shared components, opened as MainActivity hosts them: TelsaRaTheme, right to left. */
@RunWith(RobolectricTestRunner::class)
class PlatformScreensTest {

    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private fun show(screen: @Composable () -> Unit) = rule.setContent {
        TelsaRaTheme { CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) { screen() } }
    }

    @Test
    fun errorScreenShowsItsMessageAndBothActionsGoBack() {
        // Counts calls to onBack, which both the header's back button and the retry button must
        // reach.
        var backs = 0
        show { ErrorScreen("مفتاح التشفير غير صحيح", onBack = { backs++ }) }

        rule.onNodeWithText("تعذر إكمال العملية").assertExists()
        rule.onNodeWithText("مفتاح التشفير غير صحيح").assertExists()
        // The header's action sits at the start, which is the right half in Arabic.
        val header = rule.onNodeWithContentDescription("العودة").getUnclippedBoundsInRoot()
        // The root spans the default 320dp width, so the back button's left edge must lie past
        // 160dp.
        assertTrue(header.left > rule.onRoot().getUnclippedBoundsInRoot().right / 2)
        rule.onNodeWithContentDescription("العودة").performClick()
        rule.onNodeWithText("المحاولة مجدداً").performScrollTo().performClick()
        assertEquals(2, backs)
    }

    @Test
    fun processingScreenShowsTheCurrentStageAndPercentAndCancels() {
        var cancelled = false
        // A fixed progress at the DECRYPTING stage and 45 percent, so the screen has nothing to
        // update.
        show { ProcessingScreen(ExtractionProgress(ExtractionStage.DECRYPTING, 45), onCancel = { cancelled = true }) }

        rule.onNodeWithText("جاري المعالجة").assertExists()
        rule.onNodeWithText("45%").assertExists()
        // Once above the progress bar and once in the stage list.
        rule.onAllNodesWithText(ExtractionStage.DECRYPTING.label).assertCountEquals(2)
        // Stages other than the current one are listed too.
        rule.onNodeWithText(ExtractionStage.CREATING_CSV.label).assertExists()
        rule.onNodeWithText("إلغاء").performScrollTo().performClick()
        assertTrue(cancelled)
    }

    @Test
    fun subscriptionScreenShowsTheFreeBalanceAndSellsOnlyVisiblePaidPlans() {
        val free = MobilePlanInfo("free", "الخطة المجانية", isPaid = false, isUnlimited = false, contactLimit = 100, features = emptySet())
        val lifetime = MobilePlanInfo("lifetime", "مدى الحياة", isPaid = true, isUnlimited = true, contactLimit = null,
            features = setOf("groups", "communities"), currency = "USD", price = "49")
        // A copy of the lifetime plan that is marked not visible. It must not be offered.
        val hidden = lifetime.copy(key = "annual", name = "سنوية", isVisible = false)
        val bootstrap = MobileBootstrap(null, free, MobileTrialInfo(limit = 100, used = 20, remaining = 80, exhausted = false),
            listOf(free, lifetime, hidden), emptyList())
        var chosen: MobilePlanInfo? = null
        show { SubscriptionScreen(bootstrap, null, onSelectPlan = { chosen = it }, onActivate = {}, onBack = {}) }

        rule.onNodeWithText("خطتك الحالية").assertExists()
        // The free balance line is trial used against limit: 20 of 100.
        rule.onNodeWithText("20 من 100").assertExists()
        rule.onNodeWithText("الأكثر توفيراً").assertExists()
        // Price and currency combine into "$49" for the lifetime plan.
        rule.onNodeWithText("$49").assertExists()
        rule.onNodeWithText("سنوية").assertDoesNotExist()
        // onNodeWithText needs a single match. The free plan is not sold and the hidden plan is
        // not shown, so only lifetime's buy button exists, and the click hands that plan to
        // onSelectPlan.
        rule.onNodeWithText("شراء الخطة").performScrollTo().performClick()
        assertEquals(lifetime, chosen)
    }
}
