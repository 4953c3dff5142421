/*
 * Links a Google account through the Play services authorization client, reads the account's
 * contacts, compares them with the numbers handed to the screen, and saves only the new ones back
 * to Google. Every step reads and writes one shared set of state holders created in
 * GoogleContactsScreen: the UI state, the access token, the account email and the numbers saved
 * this session. The top-level helpers take those holders as MutableState parameters so they can
 * change the screen from outside the composable. Control runs authorize, then an optional consent
 * screen, then handleAuthorizationResult, then loadContacts (state Ready), then a confirmation
 * dialog, then saveNewContacts (Saving, then Saved). disconnectGoogle resets all of that state.
 */
package cloud.telsara.extractor.ui.screens

import android.accounts.Account
import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.CloudSync
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.ManageAccounts
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cloud.telsara.extractor.google.GoogleContactToCreate
import cloud.telsara.extractor.google.GoogleContactsComparator
import cloud.telsara.extractor.google.GoogleContactsComparison
import cloud.telsara.extractor.google.GoogleContactsSnapshot
import cloud.telsara.extractor.google.GooglePeopleApi
import cloud.telsara.extractor.processing.ContactNamingMode
import cloud.telsara.extractor.processing.ContactNamingOptions
import cloud.telsara.extractor.processing.ContactNamingPreferenceStore
import cloud.telsara.extractor.ui.components.TelsaRaTopHeader
import cloud.telsara.extractor.ui.components.KeepScreenAwake
import cloud.telsara.extractor.ui.components.PlatformPageTitle
import cloud.telsara.extractor.ui.components.PlatformSectionTitle
import cloud.telsara.extractor.ui.components.PrimaryPlatformButton
import cloud.telsara.extractor.ui.components.SoftDashboardCard
import cloud.telsara.extractor.ui.components.SoftProgressBar
import cloud.telsara.extractor.ui.components.StatusPill
import cloud.telsara.extractor.ui.theme.TelsaRaBackground
import cloud.telsara.extractor.ui.theme.TelsaRaBorder
import cloud.telsara.extractor.ui.theme.TelsaRaNavy
import cloud.telsara.extractor.ui.theme.TelsaRaTealDark
import cloud.telsara.extractor.ui.theme.TelsaRaTextSecondary
import cloud.telsara.extractor.ui.theme.Success
import cloud.telsara.extractor.ui.theme.SuccessPale
import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Screen entry point. featureEnabled gates the whole flow. isPaid decides whether saves are
 * limited by the backend. freeSaveAllowance and freeAuthorizedNumbers only shape what free users
 * are shown before saving. At save time the authorized numbers are asked for again through
 * onRequestAuthorizedNumbers. sourceNumbers are the normalized candidates compared against Google.
 */
@Composable
fun GoogleContactsScreen(
    featureEnabled: Boolean,
    isPaid: Boolean,
    freeSaveAllowance: Int?,
    sourceNumbers: List<String>,
    namingOptions: ContactNamingOptions,
    freeAuthorizedNumbers: Set<String>,
    onRequestAuthorizedNumbers: suspend () -> Set<String>,
    onUpgrade: () -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so that recomposition reuses one People API client, one preference store and one
    // authorization client for the life of this screen.
    val peopleApi = remember { GooglePeopleApi() }
    val namingPreferenceStore = remember { ContactNamingPreferenceStore(context.applicationContext) }
    val authorizationClient = remember { Identity.getAuthorizationClient(context.applicationContext) }
    // Single contacts scope, used both to read existing contacts and to create new ones.
    val requestedScopes = remember { listOf(Scope("https://www.googleapis.com/auth/contacts")) }
    val authorizationRequest = remember {
        AuthorizationRequest.builder()
            .setRequestedScopes(requestedScopes)
            .setPrompt(2)
            .build()
    }

    // The holder itself is passed to the top-level helpers, and the delegated var is used locally.
    // Both point at the same state, so a write from either side recomposes the screen.
    val uiStateHolder = remember { mutableStateOf<GoogleContactsUiState>(GoogleContactsUiState.NotConnected) }
    var uiState by uiStateHolder
    // Null or blank means no usable token. Every action that needs Google goes through
    // authorization again in that case instead of calling the API.
    val accessTokenHolder = remember { mutableStateOf<String?>(null) }
    var accessToken by accessTokenHolder
    val authorizedAccount = remember { mutableStateOf<Account?>(null) }
    var showSaveConfirmation by remember { mutableStateOf(false) }
    val authorizedEmail = remember { mutableStateOf<String?>(null) }
    // Numbers this screen has already saved to Google in the current session. loadContacts merges
    // them into the existing set so they are not offered again before Google's own listing
    // reflects them. disconnectGoogle clears them.
    val sessionSavedNumbersHolder = remember { mutableStateOf<Set<String>>(emptySet()) }
    var sessionSavedNumbers by sessionSavedNumbersHolder

    // Keeps the display on while contacts are being read or saved, and releases it in every other
    // state.
    KeepScreenAwake(active = uiState is GoogleContactsUiState.Loading || uiState is GoogleContactsUiState.Saving)

    // Receives the result of the consent screen started by startAuthorization when Google needs
    // user interaction.
    val authorizationLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartIntentSenderForResult()
    ) { activityResult ->
        if (activityResult.resultCode != Activity.RESULT_OK || activityResult.data == null) {
            // A cancelled or failed consent screen becomes a Failure state. Failure brings back
            // the connect button, so the user can retry.
            uiState = GoogleContactsUiState.Failure("تم إلغاء ربط حساب Google.")
            return@rememberLauncherForActivityResult
        }

        // getAuthorizationResultFromIntent can throw. runCatching turns a throw into a Failure
        // state instead of crashing the callback. The data!! is backed by the null check just
        // above.
        runCatching {
            authorizationClient.getAuthorizationResultFromIntent(activityResult.data!!)
        }.onSuccess { result ->
            handleAuthorizationResult(
                result = result,
                uiState = uiStateHolder,
                accessToken = accessTokenHolder,
                linkedAccount = authorizedAccount,
                lastAccountEmail = authorizedEmail,
                scope = scope,
                peopleApi = peopleApi,
                sourceNumbers = sourceNumbers,
                sessionSavedNumbers = sessionSavedNumbersHolder,
            )
        }
            .onFailure { error ->
                uiState = GoogleContactsUiState.Failure(
                    error.message ?: "تعذر إكمال ربط حساب Google."
                )
            }
    }

    // Built from the same holders and collaborators as the internal startAuthorization helper,
    // then invoked below as a no-argument action by the connect button and by saveNewContacts when
    // no token is held.
    val startAuthorization = StartAuthorizationAction(
        featureEnabled = featureEnabled,
        onUpgrade = onUpgrade,
        authorizationClient = authorizationClient,
        authorizationRequest = authorizationRequest,
        uiState = uiStateHolder,
        authorizationResolutionLauncher = authorizationLauncher,
        accessToken = accessTokenHolder,
        linkedAccount = authorizedAccount,
        lastAccountEmail = authorizedEmail,
        scope = scope,
        peopleApi = peopleApi,
        sourceNumbers = sourceNumbers,
        sessionSavedNumbers = sessionSavedNumbersHolder,
    )

    // Invoked with no arguments by both refresh buttons. It receives the token holder so it can
    // read the current token when it runs.
    val refreshContacts = RefreshContactsAction(
        accessToken = accessTokenHolder,
        featureEnabled = featureEnabled,
        onUpgrade = onUpgrade,
        authorizationClient = authorizationClient,
        authorizationRequest = authorizationRequest,
        uiState = uiStateHolder,
        authorizationResolutionLauncher = authorizationLauncher,
        linkedAccount = authorizedAccount,
        lastAccountEmail = authorizedEmail,
        scope = scope,
        peopleApi = peopleApi,
        sourceNumbers = sourceNumbers,
        sessionSavedNumbers = sessionSavedNumbersHolder,
    )

    // Saves the new numbers of a comparison. The token is captured before the coroutine starts, so
    // a disconnect during the save does not change which token the batch uses.
    fun saveNewContacts(comparison: GoogleContactsComparison) {
        val token = accessToken
        // With no token, connecting comes first. The user has to confirm the save again once
        // contacts have reloaded.
        if (token.isNullOrBlank()) {
            startAuthorization()
            return
        }
        if (comparison.newNumbers.isEmpty()) return

        // The snapshot comes from the current Ready or Saved state. It is needed for display names
        // and for the identity check that later decides whether the save result still belongs to
        // this screen session. In any other state the call does nothing.
        val snapshot = (uiState as? GoogleContactsUiState.Ready)?.snapshot
            ?: (uiState as? GoogleContactsUiState.Saved)?.snapshot
            ?: return
        scope.launch {
            // Paid users save every new number. Free users save only the intersection with the set
            // the backend returns. Example: new numbers [A, B, C] with authorized {B, X} gives
            // [B].
            val allowedNewNumbers = if (isPaid) {
                comparison.newNumbers
            } else {
                // A failed backend call gives null here and stops with a Failure state. That is
                // kept apart from an empty set, which means nothing is allowed and goes straight
                // to the upgrade path.
                val authorizedFromBackend = runCatching { onRequestAuthorizedNumbers() }.getOrNull()
                if (authorizedFromBackend == null) {
                    uiState = GoogleContactsUiState.Failure("تعذر التحقق من إمكانية الحفظ. حاول مرة أخرى بعد لحظات.")
                    return@launch
                }

                if (authorizedFromBackend.isEmpty()) {
                    onUpgrade()
                    return@launch
                } else {
                    comparison.newNumbers.filter { it in authorizedFromBackend }
                }
            }

            // Reached when the backend authorized some numbers but none of this comparison's new
            // numbers. The user is told the free quota is used up and is sent to upgrade.
            if (allowedNewNumbers.isEmpty()) {
                Toast.makeText(
                    context,
                    "تم استخدام الحصة المجانية المسموح بها لهذه العملية. يمكنك الترقية لحفظ أرقام إضافية.",
                    Toast.LENGTH_LONG
                ).show()
                onUpgrade()
                return@launch
            }

            // Continue a custom sequence after the highest number already used locally or in Google
            val effectiveNamingOptions = if (namingOptions.mode == ContactNamingMode.CUSTOM_SEQUENCE) {
                // The stored start is reused only when the saved options are also a custom
                // sequence with the same normalized prefix. A different prefix starts from the
                // start number of the current options.
                val storedOptions = namingPreferenceStore.load()
                val storedStart = if (
                    storedOptions.mode == ContactNamingMode.CUSTOM_SEQUENCE &&
                    storedOptions.normalizedPrefix == namingOptions.normalizedPrefix
                ) {
                    storedOptions.normalizedStartNumber
                } else {
                    namingOptions.normalizedStartNumber
                }
                // Takes the larger of the stored start and the start derived from the names
                // already in Google. Example: stored 40 and a Google-derived 55 gives 55, so new
                // names do not collide with either source.
                val existingGoogleStart = namingOptions.recommendedStart(snapshot.displayNames)
                namingOptions.copy(startNumber = maxOf(storedStart, existingGoogleStart))
            } else {
                namingOptions
            }

            // Names come from the position of each number in the allowed list. With a sequence,
            // the first allowed number gets index 0 whatever its position in the full comparison.
            val contactsToCreate = allowedNewNumbers.mapIndexed { index, normalizedNumber ->
                GoogleContactToCreate(
                    name = effectiveNamingOptions.nameFor(normalizedNumber, index),
                    phone = normalizedNumber
                )
            }

            // The comparison shown while saving and after it lists only the numbers actually sent.
            // Numbers filtered out for free users do not appear as new.
            val comparisonForSave = comparison.copy(newNumbers = allowedNewNumbers)

            // Progress starts at 0 of the number of contacts to create. The batch helper receives
            // the same state holder together with the snapshot and the limited comparison.
            uiState = GoogleContactsUiState.Saving(
                snapshot = snapshot,
                comparison = comparisonForSave,
                created = 0,
                total = contactsToCreate.size
            )

        // The batch runs on the IO dispatcher. Any exception it throws is caught here and becomes
        // a Failure state.
        runCatching {
            withContext(Dispatchers.IO) {
                saveNewContactsBatch(
                    api = peopleApi,
                    token = token,
                    contacts = contactsToCreate,
                    scope = scope,
                    numbersToSave = allowedNewNumbers,
                    namingPreferenceStore = namingPreferenceStore,
                    effectiveNamingOptions = effectiveNamingOptions,
                    snapshot = snapshot,
                    limitedComparison = comparisonForSave,
                    sessionSavedNumbers = sessionSavedNumbersHolder,
                    uiState = uiStateHolder,
                )
            }
        }.also {
            // After a disconnect (or a new connection) the screen no longer shows this save, and
            // its result is not applied to the session that replaced it.
            if ((uiState as? GoogleContactsUiState.Saving)?.snapshot !== snapshot) return@launch
        }.onSuccess { result ->
                val savedCount = result.createdCount
                // Treats the first savedCount allowed numbers as saved. On a partial result, only
                // those count as existing on the next reload.
                sessionSavedNumbers = sessionSavedNumbers + allowedNewNumbers.take(savedCount)
                // Records how many names were used so the next custom sequence can continue after
                // them.
                namingPreferenceStore.recordGoogleCreated(effectiveNamingOptions, savedCount)
                uiState = GoogleContactsUiState.Saved(
                    snapshot = snapshot,
                    comparison = comparisonForSave,
                    created = savedCount
                )
            }.onFailure { error ->
                uiState = GoogleContactsUiState.Failure(
                    error.message ?: "تعذر حفظ جهات الاتصال في Google."
                )
            }
        }
    }

    // Clears the token, account, email, session-saved numbers and UI state. The save guard above
    // then ignores any save still in flight.
    val disconnectGoogle = DisconnectGoogleAction(
        context = context,
        accessToken = accessTokenHolder,
        linkedAccount = authorizedAccount,
        lastAccountEmail = authorizedEmail,
        sessionSavedNumbers = sessionSavedNumbersHolder,
        uiState = uiStateHolder,
    )

    // The dialog reads its comparison from the current state. If the state has left Ready, the
    // comparison is null: confirming does nothing and the count shows 0.
    if (showSaveConfirmation) {
        val comparison = (uiState as? GoogleContactsUiState.Ready)?.comparison
        AlertDialog(
            onDismissRequest = { showSaveConfirmation = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showSaveConfirmation = false
                        if (comparison != null) {
                            saveNewContacts(comparison)
                        }
                    }
                ) {
                    Text("تأكيد الحفظ")
                }
            },
            dismissButton = {
                TextButton(onClick = { showSaveConfirmation = false }) {
                    Text("إلغاء")
                }
            },
            title = {
                Text("تأكيد إضافة جهات جديدة؟")
            },
            text = {
                val newCount = comparison?.newCount ?: 0
                val authorizedCount = if (!isPaid && freeAuthorizedNumbers.isNotEmpty() && comparison != null) {
                    // For free users with a known authorized set, the count is the new numbers
                    // inside that set. This is only what the dialog shows. The save asks the
                    // backend again and may allow a different number.
                    comparison.newNumbers.count { it in freeAuthorizedNumbers }
                } else {
                    null
                }
                val availableNow = if (!isPaid && freeSaveAllowance != null) {
                    // Without an authorized set, the free allowance caps the count. Example: 10
                    // new numbers and an allowance of 3 give 3, and the limited wording is shown
                    // because 3 < 10.
                    authorizedCount ?: minOf(newCount, freeSaveAllowance)
                } else {
                    newCount
                }
                Text(
                    if (!isPaid && freeSaveAllowance != null && availableNow < newCount) {
                        "يمكنك حفظ ${formatGoogleNumber(availableNow)} جهة جديدة في هذه العملية. لن تتم إضافة الأرقام الموجودة مسبقاً."
                    } else {
                        "سيتم إضافة ${formatGoogleNumber(newCount)} جهة جديدة إلى حساب Google. لن تتم إضافة الأرقام الموجودة مسبقاً."
                    }
                )
            }
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TelsaRaBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TelsaRaTopHeader(
            icon = Icons.Rounded.ArrowBack,
            contentDescription = "العودة",
            onAction = onBack
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            PlatformPageTitle(
                title = "Google Contacts",
                subtitle = "استبعاد المحفوظ مسبقاً وحفظ الأرقام الجديدة مباشرة"
            )

            Column(
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // When the feature is off, only the upgrade card is shown. None of the connect,
                // refresh or disconnect controls appear.
                if (!featureEnabled) {
                    SoftDashboardCard {
                        PlatformSectionTitle(
                            icon = Icons.Outlined.Lock,
                            title = "الميزة غير متاحة في خطتك الحالية",
                            subtitle = "يمكنك مراجعة الخطط المتاحة لتفعيل Google Contacts"
                        )
                        Spacer(Modifier.height(18.dp))
                        PrimaryPlatformButton(
                            text = "ترقية الخطة",
                            icon = Icons.Outlined.ManageAccounts,
                            onClick = onUpgrade
                        )
                    }
                } else {
                    SoftDashboardCard {
                        PlatformSectionTitle(
                            icon = Icons.Outlined.CloudSync,
                            title = "ربط حساب Google",
                            subtitle = "المقارنة تتم داخل هاتفك، ولا يتم إرسال جهات اتصالك إلى خادم هيروبوت"
                        )
                        Spacer(Modifier.height(16.dp))
                        Text(
                            text = "يستخدم هيروبوت صلاحية Google Contacts المعتمدة لقراءة جهات الاتصال والمقارنة، ثم يضيف فقط الأرقام الجديدة عند طلبك.",
                            color = TelsaRaTextSecondary,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Spacer(Modifier.height(18.dp))
                        // Failure offers connecting again instead of refreshing. Any other
                        // connected state offers a reload that reuses the token when one is held.
                        if (uiState == GoogleContactsUiState.NotConnected || uiState is GoogleContactsUiState.Failure) {
                            PrimaryPlatformButton(
                                text = "ربط حساب Google",
                                icon = Icons.Outlined.Link,
                                onClick = { startAuthorization() }
                            )
                        } else {
                            OutlinedButton(
                                onClick = { refreshContacts() },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(53.dp),
                                shape = RoundedCornerShape(14.dp),
                                border = BorderStroke(1.dp, TelsaRaBorder)
                            ) {
                                Text("إعادة قراءة جهات Google")
                            }
                        }
                    }

                    // Renders the body for each UI state. NotConnected adds nothing below the
                    // connect card.
                    when (val state = uiState) {
                        GoogleContactsUiState.NotConnected -> Unit

                        GoogleContactsUiState.Loading -> {
                            SoftDashboardCard(elevated = false) {
                                PlatformSectionTitle(
                                    icon = Icons.Outlined.CloudSync,
                                    title = "جارٍ قراءة جهات Google",
                                    subtitle = "سيتم تجهيز المقارنة بعد انتهاء القراءة"
                                )
                            }
                        }

                        is GoogleContactsUiState.Failure -> {
                            SoftDashboardCard(elevated = false) {
                                PlatformSectionTitle(
                                    icon = Icons.Outlined.LinkOff,
                                    title = "تعذر إكمال العملية",
                                    subtitle = state.message
                                )
                            }
                        }

                        is GoogleContactsUiState.Ready -> {
                            GoogleAccountCard(snapshot = state.snapshot)
                            // Comparison is null when the screen was given no source numbers. In
                            // that case only the account card is shown.
                            state.comparison?.let { comparison ->
                                GoogleComparisonCard(
                                    comparison = comparison,
                                    freeSaveAllowance = if (isPaid) null else freeSaveAllowance,
                                    freeAuthorizedNumbers = if (isPaid) emptySet() else freeAuthorizedNumbers,
                                    onSave = { showSaveConfirmation = true },
                                    onUpgrade = onUpgrade
                                )
                            }
                        }

                        is GoogleContactsUiState.Saving -> {
                            GoogleAccountCard(snapshot = state.snapshot)
                            SoftDashboardCard {
                                PlatformSectionTitle(
                                    icon = Icons.Outlined.PersonAdd,
                                    title = "جاري الحفظ في Google",
                                    subtitle = if (state.waitingForQuota) {
                                        "تم الوصول مؤقتاً إلى حد Google. سيكمل هيروبوت الحفظ تلقائياً."
                                    } else {
                                        "يتم إرسال دفعات الحفظ تدريجياً لتجنب حدود Google المؤقتة"
                                    }
                                )
                                Spacer(Modifier.height(18.dp))
                                // Guards the division when there is nothing to create, which would
                                // otherwise give NaN.
                                SoftProgressBar(
                                    progress = if (state.total == 0) 0f else state.created.toFloat() / state.total
                                )
                                Spacer(Modifier.height(10.dp))
                                Text(
                                    text = "${formatGoogleNumber(state.created)} / ${formatGoogleNumber(state.total)}",
                                    modifier = Modifier.fillMaxWidth(),
                                    color = TelsaRaNavy,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center
                                )
                                // The countdown line appears only while waiting for quota with a
                                // positive delay. These fields are set outside this composable.
                                if (state.waitingForQuota && state.retryAfterSeconds > 0) {
                                    Spacer(Modifier.height(8.dp))
                                    Text(
                                        text = "استئناف الحفظ تلقائياً خلال ${state.retryAfterSeconds} ثانية",
                                        modifier = Modifier.fillMaxWidth(),
                                        color = TelsaRaTextSecondary,
                                        textAlign = TextAlign.Center,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                        }

                        is GoogleContactsUiState.Saved -> {
                            GoogleAccountCard(snapshot = state.snapshot)
                            SoftDashboardCard {
                                PlatformSectionTitle(
                                    icon = Icons.Outlined.CheckCircle,
                                    title = "تم الحفظ بنجاح",
                                    subtitle = "تمت إضافة الأرقام الجديدة إلى Google Contacts"
                                )
                                Spacer(Modifier.height(18.dp))
                                GoogleMetric(
                                    label = "تمت إضافتها",
                                    value = formatGoogleNumber(state.created),
                                    highlighted = true
                                )
                                Spacer(Modifier.height(10.dp))
                                GoogleMetric(
                                    label = "كانت موجودة مسبقاً",
                                    value = formatGoogleNumber(state.comparison.existingCount)
                                )
                                Spacer(Modifier.height(16.dp))
                                OutlinedButton(
                                    onClick = { refreshContacts() },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(53.dp),
                                    shape = RoundedCornerShape(14.dp),
                                    border = BorderStroke(1.dp, TelsaRaBorder)
                                ) {
                                    Text("إعادة قراءة جهات Google")
                                }
                            }
                        }
                    }

                    // The disconnect card shows in every state except NotConnected, including
                    // Loading and Failure, so an unfinished or failed connection can still be
                    // reset.
                    if (uiState !is GoogleContactsUiState.NotConnected) {
                        SoftDashboardCard(elevated = false) {
                            OutlinedButton(
                                onClick = { disconnectGoogle() },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(53.dp),
                                shape = RoundedCornerShape(14.dp),
                                border = BorderStroke(1.dp, TelsaRaBorder)
                            ) {
                                Text("فصل حساب Google")
                            }
                        }
                    }
                }

                Spacer(Modifier.height(22.dp))
            }
        }
    }
}

/**
 * Shows the linked account, falling back to a generic granted-access line when the snapshot has no
 * email, with counts of contacts read and phone numbers available for comparison.
 */
@Composable
private fun GoogleAccountCard(snapshot: GoogleContactsSnapshot) {
    SoftDashboardCard {
        PlatformSectionTitle(
            icon = Icons.Outlined.CheckCircle,
            title = "Google متصل",
            subtitle = snapshot.accountEmail ?: "تم منح هيروبوت صلاحية Google Contacts"
        )
        Spacer(Modifier.height(18.dp))
        GoogleMetric(label = "جهات الاتصال المقروءة", value = formatGoogleNumber(snapshot.contactCount))
        Spacer(Modifier.height(10.dp))
        // The comparison count is the number of normalized phone numbers, which can differ from
        // the contact count when contacts hold zero or several numbers.
        GoogleMetric(label = "أرقام الهاتف للمقارنة", value = formatGoogleNumber(snapshot.normalizedPhoneNumbers.size))
        Spacer(Modifier.height(12.dp))
        StatusPill(
            text = "جاهز للمقارنة",
            backgroundColor = SuccessPale,
            contentColor = Success
        )
    }
}

/**
 * Summary card for a comparison. The caller passes a null allowance and an empty set for paid
 * users, so only free users see the available-now row and the limits.
 */
@Composable
private fun GoogleComparisonCard(
    comparison: GoogleContactsComparison,
    freeSaveAllowance: Int?,
    freeAuthorizedNumbers: Set<String>,
    onSave: () -> Unit,
    onUpgrade: () -> Unit
) {
    SoftDashboardCard {
        // Free users may only save the numbers the backend authorized; otherwise the allowance caps the count
        val availableNumbersForFreeNow = if (freeSaveAllowance != null && freeAuthorizedNumbers.isNotEmpty()) {
            // Null unless there is both an allowance and a non-empty authorized set. Only a real
            // zero from this count switches the button to the plans button.
            comparison.newNumbers.count { it in freeAuthorizedNumbers }
        } else {
            null
        }
        // Fallback chain: the authorized count, else the new count capped by the allowance, else
        // the full new count. Example: allowance 5, no authorized set and 12 new numbers show 5.
        val availableNumbersForFreeNowWithFallback = availableNumbersForFreeNow
            ?: freeSaveAllowance?.let { minOf(comparison.newCount, it) }
            ?: comparison.newCount
        PlatformSectionTitle(
            icon = Icons.Outlined.CloudSync,
            title = "نتيجة المقارنة",
            subtitle = "تم استبعاد الأرقام الموجودة مسبقاً في Google"
        )
        Spacer(Modifier.height(18.dp))
        GoogleMetric(label = "إجمالي النتائج", value = formatGoogleNumber(comparison.totalCount), highlighted = true)
        Spacer(Modifier.height(10.dp))
        GoogleMetric(label = "موجودة مسبقاً", value = formatGoogleNumber(comparison.existingCount))
        Spacer(Modifier.height(10.dp))
        GoogleMetric(label = "أرقام جديدة", value = formatGoogleNumber(comparison.newCount))
        // The available-now row appears only for free users.
        if (freeSaveAllowance != null) {
            Spacer(Modifier.height(10.dp))
            GoogleMetric(label = "المتاح للحفظ الآن", value = formatGoogleNumber(availableNumbersForFreeNowWithFallback))
        }
        Spacer(Modifier.height(18.dp))
        // With no new numbers, the card shows a status pill instead of a save button.
        if (comparison.newCount <= 0) {
            StatusPill(
                text = "لا توجد أرقام جديدة للحفظ",
                backgroundColor = SuccessPale,
                contentColor = Success
            )
        } else {
            // A free user whose authorized set contains none of the new numbers gets a button to
            // view plans instead of saving.
            if (availableNumbersForFreeNow == 0) {
                PrimaryPlatformButton(
                    text = "عرض الخطط",
                    icon = Icons.Outlined.ManageAccounts,
                    onClick = onUpgrade
                )
            } else {
                PrimaryPlatformButton(
                    text = "حفظ ${formatGoogleNumber(availableNumbersForFreeNowWithFallback)} جهة جديدة في Google",
                    icon = Icons.Outlined.PersonAdd,
                    onClick = onSave
                )
            }
        }
    }
}

/**
 * One label and value row. A highlighted value uses a larger style and a different color.
 */
@Composable
private fun GoogleMetric(
    label: String,
    value: String,
    highlighted: Boolean = false
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = TelsaRaTextSecondary,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f)
        )
        Spacer(Modifier.size(12.dp))
        Text(
            text = value,
            color = if (highlighted) TelsaRaTealDark else TelsaRaNavy,
            style = if (highlighted) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Formats integers with US grouping, so 12345 becomes "12,345" with Western digits whatever the
 * device locale.
 */
private fun formatGoogleNumber(value: Int): String = NumberFormat.getIntegerInstance(Locale.US).format(value)

/**
 * Sets Loading before the coroutine starts so the UI reacts at once. It then reads the contacts on
 * the IO dispatcher and ends in Ready or Failure.
 */
private fun loadContacts(
    token: String,
    email: String?,
    uiState: MutableState<GoogleContactsUiState>,
    scope: CoroutineScope,
    peopleApi: GooglePeopleApi,
    sourceNumbers: List<String>,
    sessionSavedNumbers: MutableState<Set<String>>,
) {
    uiState.value = GoogleContactsUiState.Loading
    scope.launch {
        runCatching {
            withContext(Dispatchers.IO) {
                peopleApi.loadContacts(token, email)
            }
        }.onSuccess { snapshot ->
            // Numbers saved earlier in this session count as existing even before Google reflects them
            val comparison = sourceNumbers
                .takeIf { it.isNotEmpty() }
                ?.let {
                    // Both sides are expected to be normalized numbers. The existing set is the
                    // union of Google's numbers and the session-saved ones.
                    GoogleContactsComparator.compare(
                        selectedNumbers = it,
                        existingNormalizedNumbers = snapshot.normalizedPhoneNumbers + sessionSavedNumbers.value
                    )
                }
            // Ready keeps the snapshot even when the comparison is null, so the account card still
            // shows after a read with no source numbers.
            uiState.value = GoogleContactsUiState.Ready(
                snapshot = snapshot,
                comparison = comparison
            )
        }.onFailure { error ->
            uiState.value = GoogleContactsUiState.Failure(
                error.message ?: "تعذر قراءة جهات اتصال Google."
            )
        }
    }
}

/**
 * Shared completion step for both authorization paths: the direct result from authorize and the
 * result returned by the consent screen.
 */
private fun handleAuthorizationResult(
    result: AuthorizationResult,
    uiState: MutableState<GoogleContactsUiState>,
    accessToken: MutableState<String?>,
    linkedAccount: MutableState<Account?>,
    lastAccountEmail: MutableState<String?>,
    scope: CoroutineScope,
    peopleApi: GooglePeopleApi,
    sourceNumbers: List<String>,
    sessionSavedNumbers: MutableState<Set<String>>,
) {
    val token = result.accessToken
    // A result without a token is a failure. The stored token, account and email are left
    // unchanged in that case.
    if (token.isNullOrBlank()) {
        uiState.value = GoogleContactsUiState.Failure("لم يتم الحصول على صلاحية Google Contacts.")
        return
    }
    // Account and email may be null. The email then passes to loadContacts as null and is
    // remembered for later refreshes.
    val signInAccount = result.toGoogleSignInAccount()
    accessToken.value = token
    linkedAccount.value = signInAccount?.account
    lastAccountEmail.value = signInAccount?.email
    // Every successful authorization immediately reloads contacts and recomputes the comparison.
    loadContacts(token, signInAccount?.email, uiState, scope, peopleApi, sourceNumbers, sessionSavedNumbers)
}

/**
 * Requests the contacts scope. When Google needs user interaction, it opens the consent screen
 * through the launcher; otherwise it handles the granted result at once. When the feature is off,
 * it only calls onUpgrade.
 */
internal fun startAuthorization(
    featureEnabled: Boolean,
    onUpgrade: () -> Unit,
    authorizationClient: AuthorizationClient,
    authorizationRequest: AuthorizationRequest,
    uiState: MutableState<GoogleContactsUiState>,
    authorizationResolutionLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    accessToken: MutableState<String?>,
    linkedAccount: MutableState<Account?>,
    lastAccountEmail: MutableState<String?>,
    scope: CoroutineScope,
    peopleApi: GooglePeopleApi,
    sourceNumbers: List<String>,
    sessionSavedNumbers: MutableState<Set<String>>,
) {
    if (!featureEnabled) {
        onUpgrade()
        return
    }
    // Loading is set before the asynchronous authorize call. That keeps the screen awake and
    // replaces the connect button while the request is pending.
    uiState.value = GoogleContactsUiState.Loading
    authorizationClient.authorize(authorizationRequest)
        .addOnSuccessListener { result ->
            if (result.hasResolution()) {
                val pendingIntent = result.pendingIntent
                if (pendingIntent == null) {
                    uiState.value = GoogleContactsUiState.Failure("تعذر فتح شاشة ربط Google.")
                } else {
                    authorizationResolutionLauncher.launch(
                        IntentSenderRequest.Builder(pendingIntent.intentSender).build()
                    )
                }
            } else {
                // Access was already granted, so the token is in this result and contacts load
                // without any prompt.
                handleAuthorizationResult(
                    result, uiState, accessToken, linkedAccount, lastAccountEmail,
                    scope, peopleApi, sourceNumbers, sessionSavedNumbers
                )
            }
        }
        .addOnFailureListener { error ->
            uiState.value = GoogleContactsUiState.Failure(error.message ?: "تعذر الاتصال بخدمة Google.")
        }
}

/**
 * Reloads contacts with the stored token and the last known email. Without a token, it falls back
 * to the full authorization flow.
 */
internal fun refreshContacts(
    accessToken: MutableState<String?>,
    featureEnabled: Boolean,
    onUpgrade: () -> Unit,
    authorizationClient: AuthorizationClient,
    authorizationRequest: AuthorizationRequest,
    uiState: MutableState<GoogleContactsUiState>,
    authorizationResolutionLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    linkedAccount: MutableState<Account?>,
    lastAccountEmail: MutableState<String?>,
    scope: CoroutineScope,
    peopleApi: GooglePeopleApi,
    sourceNumbers: List<String>,
    sessionSavedNumbers: MutableState<Set<String>>,
) {
    val token = accessToken.value
    if (token.isNullOrBlank()) {
        startAuthorization(
            featureEnabled, onUpgrade, authorizationClient, authorizationRequest, uiState,
            authorizationResolutionLauncher, accessToken, linkedAccount, lastAccountEmail,
            scope, peopleApi, sourceNumbers, sessionSavedNumbers
        )
    } else {
        // A stored token is reused as is. If it has become invalid, the error shows up as a
        // Failure from loadContacts.
        loadContacts(token, lastAccountEmail.value, uiState, scope, peopleApi, sourceNumbers, sessionSavedNumbers)
    }
}

/**
 * Returns the screen to its initial state. Only local holders are cleared here, with no call to
 * the authorization client. A Toast then tells the user to pick the wanted account when connecting
 * again.
 */
internal fun disconnectGoogle(
    context: Context,
    accessToken: MutableState<String?>,
    linkedAccount: MutableState<Account?>,
    lastAccountEmail: MutableState<String?>,
    sessionSavedNumbers: MutableState<Set<String>>,
    uiState: MutableState<GoogleContactsUiState>,
) {
    accessToken.value = null
    linkedAccount.value = null
    lastAccountEmail.value = null
    // Clearing the session-saved numbers stops numbers saved under the old account from counting
    // as existing for the next one.
    sessionSavedNumbers.value = emptySet()
    // Setting NotConnected also stops an in-flight save from applying its result, because the save
    // checks that the state is still Saving with the same snapshot.
    uiState.value = GoogleContactsUiState.NotConnected
    Toast.makeText(
        context,
        "تم فصل الحساب. عند الربط من جديد اختر حساب Google المطلوب.",
        Toast.LENGTH_LONG
    ).show()
}
