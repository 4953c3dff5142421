package cloud.telsara.extractor.ui

import androidx.compose.runtime.MutableState
import cloud.telsara.extractor.license.LicenseAccessResult
import cloud.telsara.extractor.license.LicenseManager
import cloud.telsara.extractor.license.LicenseSummary
import cloud.telsara.extractor.mobile.MobileAppApi
import cloud.telsara.extractor.mobile.MobileAppConfigStore
import cloud.telsara.extractor.mobile.MobileBootstrap
import cloud.telsara.extractor.subscription.SubscriptionPlan
import cloud.telsara.extractor.subscription.SubscriptionPreferenceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Moves the app to the state a licence check or activation calls for. Allowed makes the plan
 * licensed, forgets the free-plan choice and refreshes the bootstrap with the licence token in the
 * background while Home shows.
 */
internal fun applyActivationResult(
    result: LicenseAccessResult,
    subscriptionStore: SubscriptionPreferenceStore,
    manager: LicenseManager,
    scope: CoroutineScope,
    currentPlan: MutableState<SubscriptionPlan>,
    currentLicenseSummary: MutableState<LicenseSummary?>,
    mobileBootstrap: MutableState<MobileBootstrap>,
    appState: MutableState<AppState>,
    mobileAppApi: MobileAppApi,
    mobileConfigStore: MobileAppConfigStore,
) {
    when (result) {
        is LicenseAccessResult.Allowed -> {
            currentPlan.value = SubscriptionPlan.LICENSED
            currentLicenseSummary.value = result.licenseSummary ?: manager.cachedSummary()
            subscriptionStore.clearFreePlanSelection()
            scope.launch {
                mobileAppApi.bootstrap(manager.deviceTokenForAuthenticatedRequests())
                    .onSuccess { fresh ->
                        mobileConfigStore.saveRawBootstrap(fresh.rawJson)
                        mobileBootstrap.value = fresh.data
                    }
            }
            appState.value = AppState.Home
        }
        is LicenseAccessResult.NeedsActivation -> {
            // A rejected token is wiped by the manager; a mistyped new code leaves a stored one.
            if (!manager.hasStoredToken()) {
                currentPlan.value = SubscriptionPlan.FREE
                currentLicenseSummary.value = null
                // The plan fetched with the rejected token no longer holds: back to the unlicensed one.
                mobileBootstrap.value = mobileConfigStore.load(false) ?: MobileBootstrap.initial(false)
            }
            appState.value = AppState.Activation(result.message, result.errorCode)
        }
        is LicenseAccessResult.ConnectionRequired -> {
            appState.value = AppState.LicenseConnection(result.message)
        }
    }
}
