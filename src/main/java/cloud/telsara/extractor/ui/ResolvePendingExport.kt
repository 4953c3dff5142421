/*
 * Works out which phone numbers a pending export may use. It forwards the context, license
 * manager, session store, mobile services and every shared UI state holder unchanged to
 * prepareGrantedNumbers, then returns that function's set of granted numbers. The only value it
 * adds itself is the requested count, taken from the size of the pending export number set.
 */
package cloud.telsara.extractor.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import cloud.telsara.extractor.data.BackupFile
import cloud.telsara.extractor.license.LicenseManager
import cloud.telsara.extractor.license.LicenseSummary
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
 * The requested count is read once, when the call arguments are evaluated before
 * prepareGrantedNumbers starts. Changes to pendingExportNumbers while the call is suspended
 * therefore do not alter it. For example, a pending set of 120 numbers requests 120 even if the
 * set changes mid-call, and an empty set requests 0. Because the holder is a Set, duplicate
 * numbers cannot inflate the count.
 */
internal suspend fun resolvePendingExport(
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
): Set<String> = prepareGrantedNumbers(
    context = context,
    manager = manager,
    sessionStore = sessionStore,
    mobileAppApi = mobileAppApi,
    currentPlan = currentPlan,
    currentLicenseSummary = currentLicenseSummary,
    mobileBootstrap = mobileBootstrap,
    mobileConfigStore = mobileConfigStore,
    currentResultSetId = currentResultSetId,
    currentGrantedCount = currentGrantedCount,
    currentAuthorizedNumbers = currentAuthorizedNumbers,
    rawExtractionResult = rawExtractionResult,
    pendingExportNumbers = pendingExportNumbers,
    selectedExtractionMode = selectedExtractionMode,
    rawExtractionAnalysis = rawExtractionAnalysis,
    selectedSourceKeys = selectedSourceKeys,
    pendingCountrySelectionLabel = pendingCountrySelectionLabel,
    pendingCountryFilterApplied = pendingCountryFilterApplied,
    namingOptions = namingOptions,
    selectedFile = selectedFile,
    sessionSummary = sessionSummary,
    appState = appState,
    requestedCount = pendingExportNumbers.value.size,
)
