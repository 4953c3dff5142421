package cloud.telsara.extractor.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import cloud.telsara.extractor.data.BackupFile
import cloud.telsara.extractor.license.LicenseAccessResult
import cloud.telsara.extractor.license.LicenseManager
import cloud.telsara.extractor.license.LicenseSummary
import cloud.telsara.extractor.mobile.MobileApiException
import cloud.telsara.extractor.mobile.MobileAppApi
import cloud.telsara.extractor.mobile.MobileAppConfigStore
import cloud.telsara.extractor.mobile.MobileBootstrap
import cloud.telsara.extractor.processing.ContactNamingOptions
import cloud.telsara.extractor.processing.ExtractionAnalysis
import cloud.telsara.extractor.processing.ExtractionMode
import cloud.telsara.extractor.processing.ExtractionResult
import cloud.telsara.extractor.session.ExtractionSessionStore
import cloud.telsara.extractor.session.ExtractionSessionSummary
import cloud.telsara.extractor.subscription.SubscriptionPlan

/**
 * Returns the pending numbers this user may export now. A licensed user (after the periodic
 * licence check) or an unlimited plan gets all of them. A free user gets what the backend grants
 * for the current result set: numbers authorised before come first, then the rest in sorted order,
 * up to the granted count. On a failure the app moves to the state it calls for (activation,
 * connection, error or plans) and the set is empty.
 */
@Suppress("UNUSED_PARAMETER")
internal suspend fun prepareGrantedNumbers(
    context: Context,
    manager: LicenseManager,
    sessionStore: ExtractionSessionStore,
    mobileAppApi: MobileAppApi,
    currentPlan: MutableState<SubscriptionPlan>,
    currentLicenseSummary: MutableState<LicenseSummary?>,
    mobileBootstrap: MutableState<MobileBootstrap>,
    mobileConfigStore: MobileAppConfigStore,
    currentResultSetId: MutableState<String>,
    currentGrantedCount: MutableState<Int>,
    currentAuthorizedNumbers: MutableState<Set<String>>,
    rawExtractionResult: MutableState<ExtractionResult?>,
    pendingExportNumbers: MutableState<Set<String>>,
    selectedExtractionMode: MutableState<ExtractionMode>,
    rawExtractionAnalysis: MutableState<ExtractionAnalysis?>,
    selectedSourceKeys: MutableState<Set<String>>,
    pendingCountrySelectionLabel: MutableState<String>,
    pendingCountryFilterApplied: MutableState<Boolean>,
    namingOptions: MutableState<ContactNamingOptions>,
    selectedFile: MutableState<BackupFile?>,
    sessionSummary: MutableState<ExtractionSessionSummary?>,
    appState: MutableState<AppState>,
    requestedCount: Int,
): Set<String> {
    val pending = pendingExportNumbers.value.toSortedSet()
    if (currentPlan.value == SubscriptionPlan.LICENSED) {
        when (val access = manager.checkBeforeOperation()) {
            is LicenseAccessResult.Allowed -> {
                access.licenseSummary?.let { currentLicenseSummary.value = it }
                return pending
            }
            is LicenseAccessResult.NeedsActivation -> {
                currentPlan.value = SubscriptionPlan.FREE
                currentLicenseSummary.value = null
                // The plan fetched with the rejected token no longer holds: back to the unlicensed one.
                mobileBootstrap.value = mobileConfigStore.load(false) ?: MobileBootstrap.initial(false)
                appState.value = AppState.Activation(access.message, access.errorCode)
                return emptySet()
            }
            is LicenseAccessResult.ConnectionRequired -> {
                appState.value = AppState.LicenseConnection(access.message)
                return emptySet()
            }
        }
    }
    if (mobileBootstrap.value.plan.isUnlimited) return pending

    // One result set id per result, so asking again for the same numbers is not charged twice.
    if (!sessionStore.isValidResultSetId(currentResultSetId.value)) {
        currentResultSetId.value = sessionStore.newResultSetId()
    }
    val grant = mobileAppApi.grantTrial(
        resultSetId = currentResultSetId.value,
        requestedCount = requestedCount,
        bearerToken = manager.deviceTokenForAuthenticatedRequests(),
    ).getOrElse { error ->
        appState.value = if (error is MobileApiException) {
            AppState.Error(error.message ?: "تعذر التحقق من الرصيد المجاني.", error.errorCode ?: "HTTP_${error.httpStatus}")
        } else {
            AppState.Error("تعذر الاتصال بالخادم. تحقق من اتصال الإنترنت وحاول مرة أخرى.", "NETWORK_ERROR")
        }
        return emptySet()
    }
    mobileBootstrap.value = mobileBootstrap.value.copy(trial = grant.trial)
    mobileConfigStore.updateTrial(grant.trial)
    if (grant.grantedCount <= 0 && grant.trial.exhausted) {
        // The free balance is used up: the plans are the way on.
        appState.value = AppState.Subscription
        return emptySet()
    }
    grant.resultSetId?.takeIf(sessionStore::isValidResultSetId)?.let { currentResultSetId.value = it }

    val kept = currentAuthorizedNumbers.value.filterTo(sortedSetOf()) { it in pending }
    val authorized = (kept + pending).take(grant.grantedCount.coerceAtLeast(0)).toSet()
    currentGrantedCount.value = grant.grantedCount
    if (authorized == currentAuthorizedNumbers.value) {
        sessionStore.updateGrantedCount(grant.grantedCount)
    } else {
        currentAuthorizedNumbers.value = authorized
        sessionStore.updateGrantAuthorization(grant.grantedCount, authorized)
    }
    return authorized
}
