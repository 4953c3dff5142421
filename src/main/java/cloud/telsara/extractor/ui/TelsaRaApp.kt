package cloud.telsara.extractor.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import cloud.telsara.extractor.BuildConfig
import cloud.telsara.extractor.data.BackupFile
import cloud.telsara.extractor.license.LicenseAccessResult
import cloud.telsara.extractor.license.LicenseManager
import cloud.telsara.extractor.license.LicenseSummary
import cloud.telsara.extractor.license.StableLicenseDeviceIdentityProvider
import cloud.telsara.extractor.mobile.MobileAppApi
import cloud.telsara.extractor.mobile.MobileAppConfigStore
import cloud.telsara.extractor.mobile.MobileBootstrap
import cloud.telsara.extractor.mobile.MobileFeatureKey
import cloud.telsara.extractor.mobile.TrialIdentityProvider
import cloud.telsara.extractor.notifications.NotificationAction
import cloud.telsara.extractor.notifications.NotificationNavigationRequest
import cloud.telsara.extractor.notifications.NotificationStore
import cloud.telsara.extractor.notifications.NotificationSyncManager
import cloud.telsara.extractor.processing.ContactNamingMode
import cloud.telsara.extractor.processing.ContactNamingOptions
import cloud.telsara.extractor.processing.ContactNamingPreferenceStore
import cloud.telsara.extractor.processing.CountryNumberGroup
import cloud.telsara.extractor.processing.ExtractionAnalysis
import cloud.telsara.extractor.processing.ExtractionException
import cloud.telsara.extractor.processing.ExtractionMode
import cloud.telsara.extractor.processing.ExtractionProgress
import cloud.telsara.extractor.processing.ExtractionResult
import cloud.telsara.extractor.processing.ExtractionStage
import cloud.telsara.extractor.processing.WhatsAppBackupProcessor
import cloud.telsara.extractor.session.ExtractionSessionStage
import cloud.telsara.extractor.session.ExtractionSessionStore
import cloud.telsara.extractor.session.ExtractionSessionSummary
import cloud.telsara.extractor.subscription.SubscriptionPlan
import cloud.telsara.extractor.subscription.SubscriptionPreferenceStore
import cloud.telsara.extractor.ui.components.KeepScreenAwake
import cloud.telsara.extractor.ui.screens.ActivationScreen
import cloud.telsara.extractor.ui.screens.ContactNamingScreen
import cloud.telsara.extractor.ui.screens.ContactSplitterScreen
import cloud.telsara.extractor.ui.screens.ContactUsScreen
import cloud.telsara.extractor.ui.screens.CountryFilterScreen
import cloud.telsara.extractor.ui.screens.ErrorScreen
import cloud.telsara.extractor.ui.screens.GoogleContactsScreen
import cloud.telsara.extractor.ui.screens.HomeScreen
import cloud.telsara.extractor.ui.screens.LicenseCheckingScreen
import cloud.telsara.extractor.ui.screens.LicenseConnectionScreen
import cloud.telsara.extractor.ui.screens.NotificationsScreen
import cloud.telsara.extractor.ui.screens.PlanChoiceScreen
import cloud.telsara.extractor.ui.screens.ProcessingScreen
import cloud.telsara.extractor.ui.screens.ResultScreen
import cloud.telsara.extractor.ui.screens.SourceSelectionScreen
import cloud.telsara.extractor.ui.screens.SplashScreen
import cloud.telsara.extractor.ui.screens.SubscriptionScreen
import cloud.telsara.extractor.ui.screens.TutorialsScreen
import cloud.telsara.extractor.ui.screens.UpdatesScreen
import cloud.telsara.extractor.ui.screens.openNotificationSettings
import cloud.telsara.extractor.util.ExternalLinkOpener
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The slug of the tutorial behind Home's watch-tutorial button. */
private const val HOME_TUTORIAL_SLUG = "getting-started"

/**
 * The app's root: creates the app's objects once, holds the state the ui helpers share, runs the
 * startup (bootstrap, notification sync, licence gate, saved session) and shows each AppState's
 * screen. A notification request from MainActivity is routed once the licence gate has passed.
 */
@Composable
internal fun TelsaRaApp(
    notificationRequest: NotificationNavigationRequest?,
    onNotificationRequestConsumed: () -> Unit,
) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    val scope = rememberCoroutineScope()

    val licenseManager = remember { LicenseManager(appContext) }
    val subscriptionStore = remember { SubscriptionPreferenceStore(appContext) }
    val sessionStore = remember { ExtractionSessionStore(appContext) }
    val mobileConfigStore = remember { MobileAppConfigStore(appContext) }
    val mobileAppApi = remember {
        MobileAppApi(TrialIdentityProvider(appContext), StableLicenseDeviceIdentityProvider(appContext))
    }
    val processor = remember { WhatsAppBackupProcessor(appContext) }
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    val notificationStore = remember { NotificationStore(appContext) }
    val notificationSyncManager = remember { NotificationSyncManager(appContext) }
    val namingPreferenceStore = remember { ContactNamingPreferenceStore(appContext) }

    val appState = remember { mutableStateOf<AppState>(AppState.Splash) }
    val currentPlan = remember { mutableStateOf(SubscriptionPlan.FREE) }
    val currentLicenseSummary = remember { mutableStateOf<LicenseSummary?>(null) }
    val mobileBootstrap = remember { mutableStateOf(MobileBootstrap.initial(isLocallyLicensed = false)) }
    val sessionSummary = remember { mutableStateOf<ExtractionSessionSummary?>(null) }
    val selectedFile = remember { mutableStateOf<BackupFile?>(null) }
    val keyText = remember { mutableStateOf("") }
    val selectedExtractionMode = remember { mutableStateOf(ExtractionMode.ALL) }
    val rawExtractionAnalysis = remember { mutableStateOf<ExtractionAnalysis?>(null) }
    val rawExtractionResult = remember { mutableStateOf<ExtractionResult?>(null) }
    val selectedSourceKeys = remember { mutableStateOf<Set<String>>(emptySet()) }
    val countryGroups = remember { mutableStateOf<List<CountryNumberGroup>>(emptyList()) }
    val selectedCountryKeys = remember { mutableStateOf<Set<String>>(emptySet()) }
    val pendingExportNumbers = remember { mutableStateOf<Set<String>>(emptySet()) }
    val pendingCountrySelectionLabel = remember { mutableStateOf("") }
    val pendingCountryFilterApplied = remember { mutableStateOf(false) }
    val namingOptions = remember { mutableStateOf(namingPreferenceStore.load()) }
    val currentResultSetId = remember { mutableStateOf("") }
    val currentGrantedCount = remember { mutableStateOf(0) }
    val currentAuthorizedNumbers = remember { mutableStateOf<Set<String>>(emptySet()) }
    val tutorialsRefreshing = remember { mutableStateOf(false) }
    val extractionJob = remember { mutableStateOf<Job?>(null) }
    val startupDone = remember { mutableStateOf(false) }
    val activationCode = remember { mutableStateOf<String?>(null) }
    val notificationSignal by NotificationStore.signalFlow.collectAsState()
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    DisposableEffect(Unit) { ExtractionJobDisposer(extractionJob) }
    KeepScreenAwake(active = appState.value is AppState.Processing)

    val plan = mobileBootstrap.value.plan
    val paidAccess = currentPlan.value == SubscriptionPlan.LICENSED || plan.isUnlimited

    fun applyResult(result: LicenseAccessResult) = applyActivationResult(
        result = result,
        subscriptionStore = subscriptionStore,
        manager = licenseManager,
        scope = scope,
        currentPlan = currentPlan,
        currentLicenseSummary = currentLicenseSummary,
        mobileBootstrap = mobileBootstrap,
        appState = appState,
        mobileAppApi = mobileAppApi,
        mobileConfigStore = mobileConfigStore,
    )

    fun activate(code: String) = scope.launch {
        activateLicense(
            manager = licenseManager,
            licenseKey = code,
            appState = appState,
            subscriptionStore = subscriptionStore,
            scope = scope,
            currentPlan = currentPlan,
            currentLicenseSummary = currentLicenseSummary,
            mobileBootstrap = mobileBootstrap,
            mobileAppApi = mobileAppApi,
            mobileConfigStore = mobileConfigStore,
        )
        // Retry on the connection screen sends this code again; any other answer ends it.
        activationCode.value = code.takeIf { appState.value is AppState.LicenseConnection }
    }

    fun continueFree() {
        activationCode.value = null
        subscriptionStore.selectFreePlan()
        currentPlan.value = SubscriptionPlan.FREE
        appState.value = AppState.Home
    }

    fun resetSession() {
        rawExtractionAnalysis.value = null
        rawExtractionResult.value = null
        selectedSourceKeys.value = emptySet()
        countryGroups.value = emptyList()
        selectedCountryKeys.value = emptySet()
        pendingExportNumbers.value = emptySet()
        pendingCountrySelectionLabel.value = ""
        pendingCountryFilterApplied.value = false
        currentResultSetId.value = ""
        currentGrantedCount.value = 0
        currentAuthorizedNumbers.value = emptySet()
    }

    fun clearSession() {
        sessionStore.clear()
        sessionSummary.value = null
        resetSession()
    }

    /** The numbers the chosen mode (and, for groups and labels, the chosen sources) covers. */
    fun baseNumbers(): Set<String> {
        val catalog = rawExtractionAnalysis.value?.catalog ?: return emptySet()
        val keys = selectedSourceKeys.value
        return when (selectedExtractionMode.value) {
            ExtractionMode.ALL -> catalog.allNumbers
            ExtractionMode.INDIVIDUAL_CHATS -> catalog.directNumbers
            ExtractionMode.GROUPS -> catalog.groupSources.filter { it.key in keys }.flatMapTo(sortedSetOf()) { it.numbers }
            ExtractionMode.LABELS -> catalog.labelSources.filter { it.key in keys }.flatMapTo(sortedSetOf()) { it.numbers }
        }
    }

    fun sourceSelectionLabel(): String {
        val mode = selectedExtractionMode.value
        val catalog = rawExtractionAnalysis.value?.catalog
        val keys = selectedSourceKeys.value
        val names = when (mode) {
            ExtractionMode.GROUPS -> catalog?.groupSources?.filter { it.key in keys }?.map { it.name }
            ExtractionMode.LABELS -> catalog?.labelSources?.filter { it.key in keys }?.map { it.name }
            else -> null
        }
        return if (names.isNullOrEmpty()) mode.title else "${mode.title}: ${names.joinToString("، ")}"
    }

    suspend fun openCountryFilter() {
        val groups = withContext(Dispatchers.Default) { groupBaseNumbers(baseNumbers().toSortedSet()) }
        countryGroups.value = groups
        selectedCountryKeys.value = groups.mapTo(mutableSetOf()) { it.key }
        appState.value = AppState.CountryFilter
    }

    /** Writes the files the plan allows (the CSV always) of the authorised numbers with the naming options in force. */
    suspend fun writeResult(rawNumbers: Set<String>, finalNumbers: Set<String>, sourceLabel: String?): ExtractionResult =
        withContext(Dispatchers.IO) {
            val numbers = finalNumbers.toSortedSet()
            val directory = File(appContext.cacheDir, "exports")
            val options = namingOptions.value
            val exportPlan = mobileBootstrap.value.plan
            ExtractionResult(
                totalCount = rawNumbers.size,
                exportedCount = numbers.size,
                csvFile = exportCsvFile(numbers, directory, namingOptions),
                xlsxFile = if (exportPlan.featureEnabled(MobileFeatureKey.EXPORT_EXCEL)) exportXlsxFile(numbers, directory, namingOptions) else null,
                vcfFile = if (exportPlan.featureEnabled(MobileFeatureKey.EXPORT_VCF)) exportVcfFile(numbers, directory, namingOptions) else null,
                numbers = rawNumbers.sorted(),
                countrySelectionLabel = pendingCountrySelectionLabel.value.ifBlank { null },
                countryFilterApplied = pendingCountryFilterApplied.value,
                namingLabel = if (options.mode == ContactNamingMode.PHONE_NUMBER) {
                    "استخدام الرقم كاسم"
                } else {
                    "تسمية متسلسلة: ${options.nameFor("", 0)}"
                },
                sourceSelectionLabel = sourceLabel,
            )
        }

    suspend fun resolveNumbers(): Set<String> = resolvePendingExport(
        context = appContext,
        manager = licenseManager,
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
    )

    fun exportPending() {
        extractionJob.value = scope.launch {
            appState.value = AppState.Processing(ExtractionProgress(ExtractionStage.CREATING_CSV, 92))
            if (!sessionStore.isValidResultSetId(currentResultSetId.value)) {
                currentResultSetId.value = sessionStore.newResultSetId()
            }
            val granted = resolveNumbers()
            // prepareGrantedNumbers leaves Processing only when the user may not export now.
            if (appState.value !is AppState.Processing) return@launch
            val rawNumbers = pendingExportNumbers.value
            val result = writeResult(rawNumbers, granted, sourceSelectionLabel())
            withContext(Dispatchers.IO) {
                sessionStore.saveResult(
                    mode = selectedExtractionMode.value,
                    analysis = rawExtractionAnalysis.value,
                    selectedSourceKeys = selectedSourceKeys.value,
                    rawNumbers = rawNumbers,
                    finalNumbers = granted,
                    resultSetId = currentResultSetId.value,
                    sourceSelectionLabel = result.sourceSelectionLabel,
                    countrySelectionLabel = result.countrySelectionLabel,
                    countryFilterApplied = result.countryFilterApplied,
                    namingOptions = namingOptions.value,
                    grantedCount = currentGrantedCount.value,
                    authorizedNumbers = currentAuthorizedNumbers.value,
                    backupFile = selectedFile.value,
                )
            }
            refreshSummaryAfterSave(sessionStore, sessionSummary)
            rawExtractionResult.value = result
            appState.value = AppState.Success(result)
        }
    }

    /** A saved result comes back with its files written again; a saved analysis at its next step. */
    suspend fun restoreSession() {
        val restored = withContext(Dispatchers.IO) { loadRestoredSession(sessionStore) } ?: return
        resetSession()
        selectedExtractionMode.value = restored.mode
        rawExtractionAnalysis.value = restored.analysis
        selectedSourceKeys.value = restored.selectedSourceKeys
        restored.backupFile?.let { selectedFile.value = it }
        currentResultSetId.value = restored.resultSetId.orEmpty()
        currentGrantedCount.value = restored.grantedCount
        currentAuthorizedNumbers.value = restored.authorizedNumbers
        restored.namingOptions?.let { namingOptions.value = it }
        pendingCountrySelectionLabel.value = restored.countrySelectionLabel.orEmpty()
        pendingCountryFilterApplied.value = restored.countryFilterApplied
        when {
            restored.stage == ExtractionSessionStage.RESULT -> {
                pendingExportNumbers.value = restored.rawNumbers
                val result = writeResult(restored.rawNumbers, restored.finalNumbers, restored.sourceSelectionLabel)
                rawExtractionResult.value = result
                appState.value = AppState.Success(result)
            }
            restored.analysis == null -> Unit
            (restored.mode == ExtractionMode.GROUPS || restored.mode == ExtractionMode.LABELS) &&
                restored.selectedSourceKeys.isEmpty() -> appState.value = AppState.SourceSelection(restored.mode)
            else -> openCountryFilter()
        }
    }

    fun startExtraction() {
        val file = selectedFile.value ?: return
        val key = keyText.value
        val mode = selectedExtractionMode.value
        extractionJob.value = scope.launch {
            if (currentPlan.value == SubscriptionPlan.LICENSED) {
                val access = licenseManager.checkBeforeOperation()
                if (access !is LicenseAccessResult.Allowed) {
                    applyResult(access)
                    return@launch
                }
                access.licenseSummary?.let { currentLicenseSummary.value = it }
            }
            clearSession()
            appState.value = AppState.Processing(ExtractionProgress(ExtractionStage.READING, 0))
            try {
                val analysis = withContext(Dispatchers.IO) { analyzeBackup(processor, file, key, mainHandler, appState) }
                rawExtractionAnalysis.value = analysis
                withContext(Dispatchers.IO) { saveExtractionAnalysis(sessionStore, analysis, mode, selectedFile) }
                refreshSummaryAfterSave(sessionStore, sessionSummary)
                if (mode == ExtractionMode.GROUPS || mode == ExtractionMode.LABELS) {
                    appState.value = AppState.SourceSelection(mode)
                } else {
                    openCountryFilter()
                }
            } catch (error: ExtractionException) {
                appState.value = AppState.Error(error.message.orEmpty(), error.code.name)
            }
        }
    }

    fun cancelProcessing() {
        extractionJob.value?.cancel()
        extractionJob.value = null
        appState.value = AppState.Home
    }

    fun openAction(action: String, actionValue: String?) {
        when (NotificationAction.normalize(action)) {
            NotificationAction.HOME -> appState.value = AppState.Home
            NotificationAction.CONTACT_US -> appState.value = AppState.ContactUs
            NotificationAction.SUBSCRIPTION -> appState.value = AppState.Subscription
            NotificationAction.GOOGLE_CONTACTS -> appState.value = AppState.GoogleContacts()
            NotificationAction.UPDATES -> appState.value = AppState.Updates
            NotificationAction.URL -> ExternalLinkOpener.openHttps(context, actionValue)
            else -> appState.value = AppState.Notifications
        }
    }

    LaunchedEffect(Unit) {
        val trustedPaid = licenseManager.hasStoredToken() && licenseManager.canTrustCachedPaidState()
        mobileBootstrap.value = mobileConfigStore.load(trustedPaid) ?: MobileBootstrap.initial(trustedPaid)
        mobileAppApi.bootstrap(licenseManager.deviceTokenForAuthenticatedRequests()).onSuccess { fresh ->
            mobileConfigStore.saveRawBootstrap(fresh.rawJson)
            mobileBootstrap.value = fresh.data
        }
        sessionSummary.value = withContext(Dispatchers.IO) { sessionStore.summary() }
        launch { notificationSyncManager.syncSilently() }
        when {
            licenseManager.hasStoredToken() -> {
                appState.value = AppState.LicenseChecking("جاري التحقق من التفعيل")
                applyResult(licenseManager.checkAtStartup())
            }
            subscriptionStore.isFreePlanSelected() -> appState.value = AppState.Home
            else -> appState.value = AppState.PlanChoice()
        }
        if (appState.value == AppState.Home) restoreSession()
        startupDone.value = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // A notification never opens a screen past the licence gate; it waits until the gate is passed.
    val gatePassed = startupDone.value && appState.value.let {
        it !is AppState.LicenseChecking && it !is AppState.LicenseConnection && it !is AppState.Activation && it !is AppState.PlanChoice
    }
    LaunchedEffect(notificationRequest, gatePassed) {
        val request = notificationRequest ?: return@LaunchedEffect
        if (!gatePassed) return@LaunchedEffect
        request.notificationId?.let(notificationStore::markRead)
        openAction(request.action, request.actionValue)
        onNotificationRequestConsumed()
    }

    val state = appState.value
    BackHandler(
        enabled = state !is AppState.Home && state !is AppState.Splash && state !is AppState.LicenseChecking &&
            state !is AppState.LicenseConnection && state !is AppState.PlanChoice
    ) {
        appState.value = when (state) {
            is AppState.Processing -> { cancelProcessing(); AppState.Home }
            is AppState.Activation -> if (currentPlan.value == SubscriptionPlan.LICENSED || subscriptionStore.isFreePlanSelected()) AppState.Home else AppState.PlanChoice()
            AppState.NamingBeforeExport -> AppState.CountryFilter
            AppState.CountryFilter -> when (selectedExtractionMode.value) {
                ExtractionMode.GROUPS, ExtractionMode.LABELS -> AppState.SourceSelection(selectedExtractionMode.value)
                else -> AppState.Home
            }
            is AppState.GoogleContacts -> state.returnResult?.let { AppState.Success(it) } ?: AppState.Home
            else -> AppState.Home
        }
    }

    when (state) {
        AppState.Splash -> SplashScreen()
        AppState.Home -> HomeScreen(
            selectedFile = selectedFile.value,
            onFileSelected = { selectedFile.value = it },
            keyText = keyText.value,
            onKeyChange = { keyText.value = it },
            plan = plan,
            selectedMode = selectedExtractionMode.value,
            onModeChange = { selectedExtractionMode.value = it },
            tutorial = mobileBootstrap.value.tutorial(HOME_TUTORIAL_SLUG),
            unreadCount = notificationSignal.unreadCount,
            sessionSummary = sessionSummary.value,
            onStart = { startExtraction() },
            onResumeSession = { scope.launch { restoreSession() } },
            onDiscardSession = { clearSession() },
            onWatchTutorial = { ExternalLinkOpener.openHttps(context, it.videoUrl) },
            onOpenNotifications = { appState.value = AppState.Notifications },
            onOpenSubscription = { appState.value = AppState.Subscription },
            onOpenNamingSettings = { appState.value = AppState.NamingSettings },
            onOpenGoogleContacts = { appState.value = AppState.GoogleContacts() },
            onOpenContactSplitter = { appState.value = AppState.ContactSplitter },
            onOpenTutorials = { appState.value = AppState.Tutorials },
            onOpenUpdates = { appState.value = AppState.Updates },
            onOpenContact = { appState.value = AppState.ContactUs },
        )
        is AppState.SourceSelection -> {
            val analysis = rawExtractionAnalysis.value
            if (analysis == null) {
                LaunchedEffect(Unit) { appState.value = AppState.Home }
            } else {
                SourceSelectionScreen(
                    mode = state.mode,
                    catalog = analysis.catalog,
                    initialSelectedKeys = selectedSourceKeys.value,
                    onContinue = { keys ->
                        selectedSourceKeys.value = keys
                        scope.launch {
                            withContext(Dispatchers.IO) {
                                saveAnalysisWithSelection(sessionStore, analysis, state, selectedSourceKeys, selectedFile, sessionSummary)
                            }
                            openCountryFilter()
                        }
                    },
                    onBack = { appState.value = AppState.Home },
                )
            }
        }
        is AppState.Processing -> ProcessingScreen(progress = state.progress, onCancel = { cancelProcessing() })
        is AppState.Success -> ResultScreen(
            result = state.result,
            onUpgrade = { appState.value = AppState.Subscription },
            onOpenGoogleContacts = { appState.value = AppState.GoogleContacts(returnResult = state.result) },
            onNewProcess = {
                clearSession()
                appState.value = AppState.Home
            },
            onBack = { appState.value = AppState.Home },
        )
        is AppState.LicenseChecking -> LicenseCheckingScreen(state.message)
        is AppState.LicenseConnection -> LicenseConnectionScreen(
            message = state.message,
            onRetry = {
                activationCode.value?.let { activate(it) } ?: scope.launch {
                    appState.value = AppState.LicenseChecking("جاري التحقق من التفعيل")
                    applyResult(licenseManager.checkAtStartup())
                }
            },
            onEnterAnotherCode = {
                activationCode.value = null
                appState.value = AppState.Activation()
            },
            onContinueFree = { continueFree() },
        )
        is AppState.Activation -> ActivationScreen(
            versionName = BuildConfig.VERSION_NAME,
            errorMessage = state.message,
            errorCode = state.code,
            onActivate = { code -> activate(code) },
            onContinueFree = { continueFree() },
        )
        is AppState.PlanChoice -> PlanChoiceScreen(
            versionName = BuildConfig.VERSION_NAME,
            message = state.message,
            errorCode = state.code,
            onStartFree = { continueFree() },
            onActivateSubscription = { appState.value = AppState.Activation() },
        )
        AppState.Subscription -> SubscriptionScreen(
            bootstrap = mobileBootstrap.value,
            summary = currentLicenseSummary.value,
            // The app sells no plan itself: buying is arranged through contact us.
            onSelectPlan = { appState.value = AppState.ContactUs },
            onActivate = { appState.value = AppState.Activation() },
            onBack = { appState.value = AppState.Home },
        )
        AppState.NamingSettings -> {
            val draft = remember { mutableStateOf(namingPreferenceStore.load()) }
            ContactNamingScreen(
                featureEnabled = plan.featureEnabled(MobileFeatureKey.ADVANCED_NAMING),
                options = draft.value,
                sampleNumbers = emptyList(),
                exportCount = null,
                isExportFlow = false,
                onOptionsChange = { draft.value = it },
                onPrimaryAction = {
                    namingPreferenceStore.save(draft.value)
                    namingOptions.value = draft.value
                    appState.value = AppState.Home
                },
                onUpgrade = { appState.value = AppState.Subscription },
                onBack = { appState.value = AppState.Home },
            )
        }
        AppState.NamingBeforeExport -> ContactNamingScreen(
            featureEnabled = plan.featureEnabled(MobileFeatureKey.ADVANCED_NAMING),
            options = namingOptions.value,
            sampleNumbers = pendingExportNumbers.value.take(3),
            exportCount = pendingExportNumbers.value.size,
            isExportFlow = true,
            onOptionsChange = { namingOptions.value = it },
            onPrimaryAction = { exportPending() },
            onUpgrade = { appState.value = AppState.Subscription },
            onBack = { appState.value = AppState.CountryFilter },
        )
        AppState.CountryFilter -> CountryFilterScreen(
            groups = countryGroups.value,
            selectedKeys = selectedCountryKeys.value,
            onSelectionChange = { selectedCountryKeys.value = it },
            onContinue = {
                val groups = countryGroups.value
                val chosen = groups.filter { it.key in selectedCountryKeys.value }
                val allChosen = chosen.size == groups.size
                pendingExportNumbers.value = chosen.flatMapTo(sortedSetOf()) { it.numbers }
                pendingCountrySelectionLabel.value = if (allChosen) "كل الدول" else chosen.joinToString("، ") { it.displayName }
                pendingCountryFilterApplied.value = !allChosen
                // Without advanced naming there is nothing to choose: the numbers name themselves.
                if (plan.featureEnabled(MobileFeatureKey.ADVANCED_NAMING)) {
                    appState.value = AppState.NamingBeforeExport
                } else {
                    namingOptions.value = ContactNamingOptions.phoneNumber()
                    exportPending()
                }
            },
            onBack = {
                appState.value = when (selectedExtractionMode.value) {
                    ExtractionMode.GROUPS, ExtractionMode.LABELS -> AppState.SourceSelection(selectedExtractionMode.value)
                    else -> AppState.Home
                }
            },
        )
        AppState.ContactUs -> ContactUsScreen(onBack = { appState.value = AppState.Home })
        AppState.ContactSplitter -> ContactSplitterScreen(onBack = { appState.value = AppState.Home })
        AppState.Tutorials -> TutorialsScreen(
            tutorials = mobileBootstrap.value.tutorials,
            refreshing = tutorialsRefreshing.value,
            onRefresh = { scope.launch { loadTutorials(mobileAppApi, tutorialsRefreshing, mobileBootstrap) } },
            onOpenTutorial = { ExternalLinkOpener.openHttps(context, it.videoUrl) },
            onBack = { appState.value = AppState.Home },
        )
        AppState.Notifications -> {
            // Re-read whenever the store publishes, so opening one or marking all read shows at once.
            val notifications = remember(notificationSignal) { notificationStore.all() }
            NotificationsScreen(
                notifications = notifications,
                onOpenNotification = { notification ->
                    notificationStore.markRead(notification.id)
                    openAction(notification.action, notification.actionValue)
                },
                onMarkAllRead = { notificationStore.markAllRead() },
                onOpenSettings = { openNotificationSettings(context) },
                onBack = { appState.value = AppState.Home },
            )
        }
        is AppState.Error -> ErrorScreen(message = state.message, onBack = { appState.value = AppState.Home })
        is AppState.GoogleContacts -> {
            val returnResult = state.returnResult
            GoogleContactsScreen(
                featureEnabled = plan.featureEnabled(MobileFeatureKey.GOOGLE_CONTACTS),
                isPaid = paidAccess,
                freeSaveAllowance = if (paidAccess) null else currentGrantedCount.value,
                sourceNumbers = returnResult?.numbers.orEmpty(),
                namingOptions = namingOptions.value,
                freeAuthorizedNumbers = currentAuthorizedNumbers.value,
                onRequestAuthorizedNumbers = {
                    pendingExportNumbers.value = returnResult?.numbers.orEmpty().toSet()
                    val granted = resolveNumbers()
                    // prepareGrantedNumbers leaves this screen only for the state a failure calls for
                    // (error, connection, activation, plans); failing here keeps the screen from
                    // replacing that state with its own way to plans.
                    check(appState.value is AppState.GoogleContacts) { "تعذر التحقق من الرصيد المجاني." }
                    granted
                },
                onUpgrade = { appState.value = AppState.Subscription },
                onBack = { appState.value = returnResult?.let { AppState.Success(it) } ?: AppState.Home },
            )
        }
        AppState.Updates -> UpdatesScreen(
            currentVersionName = BuildConfig.VERSION_NAME,
            currentVersionCode = BuildConfig.VERSION_CODE,
            onBack = { appState.value = AppState.Home },
        )
    }
}
