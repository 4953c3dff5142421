package cloud.telsara.extractor.ui.screens

import android.content.ClipboardManager
import android.content.Context
import android.text.format.Formatter
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.CallSplit
import androidx.compose.material.icons.outlined.Contacts
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.OndemandVideo
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cloud.telsara.extractor.data.BackupFile
import cloud.telsara.extractor.data.DocumentMetadataReader
import cloud.telsara.extractor.mobile.MobileFeatureKey
import cloud.telsara.extractor.mobile.MobilePlanInfo
import cloud.telsara.extractor.mobile.MobileTutorial
import cloud.telsara.extractor.processing.ExtractionMode
import cloud.telsara.extractor.session.ExtractionSessionStage
import cloud.telsara.extractor.session.ExtractionSessionSummary
import cloud.telsara.extractor.ui.components.PlatformPageTitle
import cloud.telsara.extractor.ui.components.PlatformSectionTitle
import cloud.telsara.extractor.ui.components.PrimaryPlatformButton
import cloud.telsara.extractor.ui.components.SoftDashboardCard
import cloud.telsara.extractor.ui.components.StatusPill
import cloud.telsara.extractor.ui.components.TelsaRaBrandLogo
import cloud.telsara.extractor.ui.theme.ErrorSoft
import cloud.telsara.extractor.ui.theme.Success
import cloud.telsara.extractor.ui.theme.TelsaRaBackground
import cloud.telsara.extractor.ui.theme.TelsaRaBorder
import cloud.telsara.extractor.ui.theme.TelsaRaNavy
import cloud.telsara.extractor.ui.theme.TelsaRaTealDark
import cloud.telsara.extractor.ui.theme.TelsaRaTealPale
import cloud.telsara.extractor.ui.theme.TelsaRaTextSecondary
import cloud.telsara.extractor.ui.theme.TelsaRaVideoRed
import cloud.telsara.extractor.validation.KeyValidationResult
import cloud.telsara.extractor.validation.WhatsAppKeyValidator
import kotlinx.coroutines.launch

/** The plan feature that unlocks each extraction mode. */
internal val ExtractionMode.featureKey: String
    get() = when (this) {
        ExtractionMode.ALL -> MobileFeatureKey.EXTRACTION_ALL
        ExtractionMode.INDIVIDUAL_CHATS -> MobileFeatureKey.INDIVIDUAL_CHATS
        ExtractionMode.GROUPS -> MobileFeatureKey.GROUPS
        ExtractionMode.LABELS -> MobileFeatureKey.LABELS
    }

/**
 * Home: the drawer, the backup file, its key, what to extract and the start. Starting, or
 * discarding, while a session is saved asks first, since the saved session is then replaced.
 */
@Composable
internal fun HomeScreen(
    selectedFile: BackupFile?,
    onFileSelected: (BackupFile) -> Unit,
    keyText: String,
    onKeyChange: (String) -> Unit,
    plan: MobilePlanInfo,
    selectedMode: ExtractionMode,
    onModeChange: (ExtractionMode) -> Unit,
    tutorial: MobileTutorial?,
    unreadCount: Int,
    sessionSummary: ExtractionSessionSummary?,
    onStart: () -> Unit,
    onResumeSession: () -> Unit,
    onDiscardSession: () -> Unit,
    onWatchTutorial: (MobileTutorial) -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenSubscription: () -> Unit,
    onOpenNamingSettings: () -> Unit,
    onOpenGoogleContacts: () -> Unit,
    onOpenContactSplitter: () -> Unit,
    onOpenTutorials: () -> Unit,
    onOpenUpdates: () -> Unit,
    onOpenContact: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // The action waiting for the "start a new process?" answer.
    var confirmAction by remember { mutableStateOf<(() -> Unit)?>(null) }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        val file = DocumentMetadataReader.read(context.contentResolver, uri)
        if (file.isSupported) {
            onFileSelected(file)
        } else {
            Toast.makeText(context, "الملف غير مدعوم. اختر نسخة احتياطية بصيغة crypt14 أو crypt15.", Toast.LENGTH_LONG).show()
        }
    }

    BackHandler(enabled = drawerState.isOpen) { scope.launch { closeDrawer(drawerState) } }

    confirmAction?.let { action ->
        AlertDialog(
            onDismissRequest = { confirmAction = null },
            confirmButton = {
                TextButton(onClick = { confirmAction = null; action() }, content = ComposableSingletonsHomeScreen.newProcessConfirmButtonContent)
            },
            dismissButton = {
                TextButton(onClick = { confirmAction = null }, content = ComposableSingletonsHomeScreen.newProcessCancelButtonContent)
            },
            title = ComposableSingletonsHomeScreen.newProcessDialogTitle,
            text = ComposableSingletonsHomeScreen.newProcessDialogText,
        )
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp)) {
                    TelsaRaBrandLogo(Modifier.padding(12.dp))
                    DrawerEntry(Icons.Outlined.Notifications, "الإشعارات", unreadCount) {
                        scope.launch { closeDrawerAndOpenNotifications(drawerState, onOpenNotifications) }
                    }
                    DrawerEntry(Icons.Outlined.WorkspacePremium, "الخطط والاشتراك") {
                        scope.launch { closeDrawerAndOpenSubscription(drawerState, onOpenSubscription) }
                    }
                    DrawerEntry(Icons.Outlined.TextFields, "إعدادات التسمية") {
                        scope.launch { closeDrawerAndOpenNamingSettings(drawerState, onOpenNamingSettings) }
                    }
                    DrawerEntry(Icons.Outlined.Contacts, "Google Contacts") {
                        scope.launch { closeDrawerAndOpenGoogleContacts(drawerState, onOpenGoogleContacts) }
                    }
                    DrawerEntry(Icons.AutoMirrored.Outlined.CallSplit, "تقسيم ملف VCF") {
                        scope.launch { closeDrawerAndOpenContactSplitter(drawerState, onOpenContactSplitter) }
                    }
                    DrawerEntry(Icons.Outlined.OndemandVideo, "الشروحات") {
                        scope.launch { closeDrawerAndOpenTutorials(drawerState, onOpenTutorials) }
                    }
                    DrawerEntry(Icons.Outlined.SystemUpdate, "التحديثات") {
                        scope.launch { closeDrawerAndOpenUpdates(drawerState, onOpenUpdates) }
                    }
                    DrawerEntry(Icons.Outlined.SupportAgent, "تواصل معنا") {
                        scope.launch { closeDrawerAndOpenContact(drawerState, onOpenContact) }
                    }
                }
            }
        },
    ) {
        Column(Modifier.fillMaxSize().background(TelsaRaBackground)) {
            Row(
                Modifier.fillMaxWidth().background(Color.White).statusBarsPadding().padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HeaderButton(Icons.Outlined.Menu, "القائمة") { scope.launch { openDrawer(drawerState) } }
                TelsaRaBrandLogo()
                BadgedBox(badge = { if (unreadCount > 0) Badge { Text(unreadCount.toString()) } }) {
                    HeaderButton(Icons.Outlined.Notifications, "الإشعارات", onOpenNotifications)
                }
            }
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).navigationBarsPadding()) {
                PlatformPageTitle("استخراج الأرقام", "اختر النسخة الاحتياطية وأدخل مفتاحها ثم ابدأ")
                Column(Modifier.padding(horizontal = 18.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    if (sessionSummary != null) {
                        SoftDashboardCard(highlighted = true) {
                            PlatformSectionTitle(
                                Icons.Outlined.History,
                                "عملية محفوظة",
                                if (sessionSummary.stage == ExtractionSessionStage.RESULT) {
                                    "نتيجة ${sessionSummary.mode.title}: ${sessionSummary.count} رقم"
                                } else {
                                    "تحليل ${sessionSummary.mode.title}: ${sessionSummary.count} رقم"
                                }
                            )
                            Spacer(Modifier.height(12.dp))
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                TextButton(onClick = onResumeSession) { Text("متابعة العملية", color = TelsaRaTealDark, fontWeight = FontWeight.Bold) }
                                TextButton(onClick = { confirmAction = onDiscardSession }, content = ComposableSingletonsHomeScreen.newProcessButtonContent)
                            }
                        }
                    }
                    BackupFileCard(selectedFile) { picker.launch(arrayOf("*/*")) }
                    KeyCard(keyText, onKeyChange)
                    SoftDashboardCard {
                        PlatformSectionTitle(Icons.Outlined.Tune, "ماذا تريد أن تستخرج؟", "الخيارات المقفلة متاحة في الخطط المدفوعة")
                        Spacer(Modifier.height(12.dp))
                        ExtractionMode.entries.forEach { mode ->
                            ModeRow(mode.title, mode == selectedMode, plan.featureEnabled(mode.featureKey), { onModeChange(mode) }, onOpenSubscription)
                        }
                    }
                    if (tutorial != null) {
                        Button(
                            onClick = { onWatchTutorial(tutorial) },
                            modifier = Modifier.fillMaxWidth().height(53.dp),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = TelsaRaVideoRed),
                            content = ComposableSingletonsHomeScreen.watchTutorialButtonContent,
                        )
                    }
                    PrimaryPlatformButton(
                        text = "بدء الاستخراج",
                        icon = Icons.Outlined.PlayArrow,
                        onClick = { if (sessionSummary != null) { confirmAction = onStart } else { onStart() } },
                        enabled = selectedFile != null &&
                            WhatsAppKeyValidator.validate(keyText) == KeyValidationResult.Valid &&
                            plan.featureEnabled(selectedMode.featureKey)
                    )
                    Spacer(Modifier.height(20.dp))
                }
            }
        }
    }
}

@Composable
private fun HeaderButton(icon: ImageVector, description: String, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.size(44.dp).border(1.dp, TelsaRaBorder, RoundedCornerShape(14.dp))) {
        Icon(icon, contentDescription = description, tint = TelsaRaNavy)
    }
}

@Composable
private fun DrawerEntry(icon: ImageVector, label: String, badge: Int = 0, onClick: () -> Unit) {
    NavigationDrawerItem(
        label = { Text(label, fontWeight = FontWeight.Medium) },
        selected = false,
        onClick = onClick,
        icon = { Icon(icon, contentDescription = null, tint = TelsaRaTealDark) },
        badge = { if (badge > 0) StatusPill(badge.toString()) },
    )
}

@Composable
private fun BackupFileCard(file: BackupFile?, onPick: () -> Unit) {
    val context = LocalContext.current
    SoftDashboardCard {
        PlatformSectionTitle(Icons.Outlined.FolderOpen, "ملف النسخة الاحتياطية", "ملف msgstore بصيغة crypt14 أو crypt15")
        if (file != null) {
            Spacer(Modifier.height(14.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(file.name, color = TelsaRaNavy, fontWeight = FontWeight.Bold, maxLines = 1)
                    file.sizeBytes?.let { Text(Formatter.formatShortFileSize(context, it), color = TelsaRaTextSecondary, style = MaterialTheme.typography.bodySmall) }
                }
                StatusPill(file.type.displayName)
            }
        }
        Spacer(Modifier.height(14.dp))
        OutlinedButton(
            onClick = onPick,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(14.dp),
            border = BorderStroke(1.dp, TelsaRaBorder),
        ) { Text(if (file == null) "اختيار الملف" else "تغيير الملف", color = TelsaRaNavy, fontWeight = FontWeight.Bold) }
    }
}

@Composable
private fun KeyCard(keyText: String, onKeyChange: (String) -> Unit) {
    val context = LocalContext.current
    val validation = WhatsAppKeyValidator.validate(keyText)
    SoftDashboardCard {
        PlatformSectionTitle(Icons.Outlined.Key, "مفتاح التشفير", "المفتاح المكوّن من 64 خانة الخاص بالنسخة الاحتياطية")
        Spacer(Modifier.height(14.dp))
        // The key is Latin hex, so it is shown left to right in a monospace font.
        OutlinedTextField(
            value = keyText,
            onValueChange = { onKeyChange(WhatsAppKeyValidator.sanitize(it)) },
            label = ComposableSingletonsHomeScreen.keyFieldLabel,
            modifier = Modifier.fillMaxWidth(),
            isError = validation is KeyValidationResult.InvalidCharacters || validation is KeyValidationResult.InvalidLength,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
            shape = RoundedCornerShape(14.dp),
            textStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 14.sp, textDirection = TextDirection.Ltr),
        )
        Spacer(Modifier.height(6.dp))
        val (feedback, color) = when (validation) {
            KeyValidationResult.Empty -> "أدخل المفتاح المكوّن من 64 خانة (0-9 و A-F)." to TelsaRaTextSecondary
            KeyValidationResult.InvalidCharacters -> "المفتاح يحتوي على أحرف غير صالحة. المسموح: 0-9 و A-F." to ErrorSoft
            is KeyValidationResult.InvalidLength -> "طول المفتاح ${validation.currentLength} من 64 خانة." to ErrorSoft
            KeyValidationResult.Valid -> "المفتاح صالح." to Success
        }
        Text(feedback, color = color, style = MaterialTheme.typography.bodySmall)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton(
                onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = clipboard.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString().orEmpty()
                    if (clip.isNotBlank()) onKeyChange(WhatsAppKeyValidator.sanitize(clip))
                },
                content = ComposableSingletonsHomeScreen.pasteKeyButtonContent,
            )
            TextButton(onClick = { onKeyChange("") }, enabled = keyText.isNotEmpty(), content = ComposableSingletonsHomeScreen.clearKeyButtonContent)
        }
    }
}

@Composable
private fun ModeRow(title: String, selected: Boolean, enabled: Boolean, onSelect: () -> Unit, onLocked: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (selected && enabled) TelsaRaTealPale else Color.Transparent, RoundedCornerShape(14.dp))
            .clickable(onClick = if (enabled) onSelect else onLocked)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(
            selected = selected && enabled,
            onClick = if (enabled) onSelect else onLocked,
            colors = RadioButtonDefaults.colors(selectedColor = TelsaRaTealDark),
        )
        Text(title, Modifier.weight(1f), color = if (enabled) TelsaRaNavy else TelsaRaTextSecondary, fontWeight = FontWeight.Medium)
        if (!enabled) Icon(Icons.Outlined.Lock, contentDescription = "مقفل في خطتك", tint = TelsaRaTextSecondary, modifier = Modifier.size(18.dp))
    }
}
