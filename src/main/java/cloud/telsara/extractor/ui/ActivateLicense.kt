/*
 * Activates a license key from the UI. It first puts the app into a license-checking state, then
 * calls the license manager's activate with the key. The result is handed, together with all the
 * shared state holders and mobile services, to applyActivationResult, which decides what follows.
 */
package cloud.telsara.extractor.ui

import androidx.compose.runtime.MutableState
import cloud.telsara.extractor.license.LicenseManager
import cloud.telsara.extractor.license.LicenseSummary
import cloud.telsara.extractor.mobile.MobileAppApi
import cloud.telsara.extractor.mobile.MobileAppConfigStore
import cloud.telsara.extractor.mobile.MobileBootstrap
import cloud.telsara.extractor.subscription.SubscriptionPlan
import cloud.telsara.extractor.subscription.SubscriptionPreferenceStore
import kotlinx.coroutines.CoroutineScope

internal suspend fun activateLicense(
    manager: LicenseManager,
    licenseKey: String,
    appState: MutableState<AppState>,
    subscriptionStore: SubscriptionPreferenceStore,
    scope: CoroutineScope,
    currentPlan: MutableState<SubscriptionPlan>,
    currentLicenseSummary: MutableState<LicenseSummary?>,
    mobileBootstrap: MutableState<MobileBootstrap>,
    mobileAppApi: MobileAppApi,
    mobileConfigStore: MobileAppConfigStore,
) {
    // This is set before the suspending activate call so the screen shows a checking state while
    // it runs; applyActivationResult can later replace it.
    appState.value = AppState.LicenseChecking("جاري تفعيل التطبيق")
    applyActivationResult(
        result = manager.activate(licenseKey),
        subscriptionStore = subscriptionStore,
        manager = manager,
        scope = scope,
        currentPlan = currentPlan,
        currentLicenseSummary = currentLicenseSummary,
        mobileBootstrap = mobileBootstrap,
        appState = appState,
        mobileAppApi = mobileAppApi,
        mobileConfigStore = mobileConfigStore,
    )
}
