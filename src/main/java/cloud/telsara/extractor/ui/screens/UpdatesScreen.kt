/*
 * Runs the app's update screen: when it first appears it asks an UpdateManager for the latest
 * release, shows a card for the result, and lets the user download and install the package. All
 * state lives in remembered Compose values. uiState holds the check outcome, cachedUpdate pairs an
 * already downloaded update with its file, and isDownloading with downloadProgress drives the
 * progress bar. A tap flows from downloadUpdate to requestInstall to launchInstaller, detouring
 * through the unknown-sources settings screen when the manager reports that installs are not
 * allowed. A downloaded newer package keeps its own card, so installing can be retried without
 * fetching the file again.
 */
package cloud.telsara.extractor.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.InstallMobile
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import cloud.telsara.extractor.ui.components.TelsaRaTopHeader
import cloud.telsara.extractor.ui.components.PlatformPageTitle
import cloud.telsara.extractor.ui.components.PlatformSectionTitle
import cloud.telsara.extractor.ui.components.PrimaryPlatformButton
import cloud.telsara.extractor.ui.components.SoftDashboardCard
import cloud.telsara.extractor.ui.components.SoftProgressBar
import cloud.telsara.extractor.ui.components.StatusPill
import cloud.telsara.extractor.ui.theme.TelsaRaBackground
import cloud.telsara.extractor.ui.theme.TelsaRaBorder
import cloud.telsara.extractor.ui.theme.TelsaRaNavy
import cloud.telsara.extractor.ui.theme.TelsaRaTextSecondary
import cloud.telsara.extractor.ui.theme.Success
import cloud.telsara.extractor.ui.theme.SuccessPale
import cloud.telsara.extractor.update.AppUpdateInfo
import cloud.telsara.extractor.update.UpdateCheckResult
import cloud.telsara.extractor.update.UpdateManager
import kotlinx.coroutines.launch
import java.io.File

/**
 * currentVersionName is only displayed, while currentVersionCode is the number the cached
 * download's versionCode must exceed before the ready-to-install card appears; onBack is wired to
 * the header's back action.
 */
@Composable
fun UpdatesScreen(
    currentVersionName: String,
    currentVersionCode: Int,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered once per composition and built from the application context, so recompositions
    // reuse the same manager instead of creating a new one each frame.
    val manager = remember { UpdateManager(context.applicationContext) }
    // Starts as Checking because the LaunchedEffect below begins a check as soon as the screen is
    // composed.
    var uiState by remember { mutableStateOf<UpdatesUiState>(UpdatesUiState.Checking) }
    var isDownloading by remember { mutableStateOf(false) }
    var downloadProgress by remember { mutableIntStateOf(0) }
    var pendingApk by remember { mutableStateOf<File?>(null) }
    // Seeded from the manager's cache at first composition so a previously downloaded file can be
    // offered before the network check finishes; the value is a pair of update info and its file.
    var cachedUpdate by remember { mutableStateOf(manager.cachedDownloadedUpdate()) }

    // Runs when the user returns from the unknown-sources settings screen; the activity result
    // code is ignored and the install permission is queried again instead.
    val installLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val apkToInstall = pendingApk
        if (apkToInstall != null && manager.canInstallPackages()) {
            // The pending file is cleared only once installing is actually possible, so a denied
            // attempt keeps it for the next return from settings.
            pendingApk = null
            launchInstaller(context, manager, apkToInstall)
        } else if (apkToInstall != null) {
            Toast.makeText(
                context,
                "يجب السماح لهيروبوت بتثبيت التحديثات من هذا المصدر.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    // Each call launches a separate coroutine on the screen's scope, so results land in the same
    // state values the UI reads.
    fun checkForUpdates() {
        scope.launch {
            // Re-reads the cache before checking so a file downloaded since the last check is
            // reflected even if the check then fails.
            cachedUpdate = manager.cachedDownloadedUpdate()
            uiState = UpdatesUiState.Checking
            when (val result = manager.checkLatest()) {
                is UpdateCheckResult.Available -> {
                    uiState = UpdatesUiState.Available(result.update)
                    // When this exact release is already on disk, the cache is replaced so the
                    // Available card hides its download button; otherwise the earlier cache value
                    // stays.
                    manager.findDownloaded(result.update)?.let { file ->
                        cachedUpdate = result.update to file
                    }
                }
                UpdateCheckResult.UpToDate -> {
                    // Re-reading here matters because the install card only shows versions newer
                    // than the installed one, so an already installed cached file stays hidden.
                    cachedUpdate = manager.cachedDownloadedUpdate()
                    uiState = UpdatesUiState.UpToDate
                }
                is UpdateCheckResult.Failure -> uiState = UpdatesUiState.Failure(result.message)
            }
        }
    }

    // Installs directly when allowed; otherwise it stores the file and opens the settings screen,
    // and the launcher callback above finishes the job.
    fun requestInstall(file: File) {
        if (manager.canInstallPackages()) {
            launchInstaller(context, manager, file)
        } else {
            // Must be set before launching, because the result callback reads pendingApk to know
            // which file to install.
            pendingApk = file
            installLauncher.launch(manager.unknownSourcesSettingsIntent())
        }
    }

    // force is passed straight through to manager.download; the screen's only caller uses the
    // default false.
    fun downloadUpdate(info: AppUpdateInfo, force: Boolean = false) {
        // Guards against a second tap starting a parallel download; the button is also disabled
        // while a download runs.
        if (isDownloading) return
        scope.launch {
            isDownloading = true
            // Reset so the bar does not briefly show the previous run's percentage.
            downloadProgress = 0
            // Progress is treated as a percentage: 45 is shown as "45%" and as 0.45 on the bar.
            // Each report is applied through its own small launch on the screen's scope rather
            // than written directly from inside the callback.
            val result = manager.download(info, force) { progress ->
                scope.launch { downloadProgress = progress }
            }
            // Cleared before the result is handled, so the download button comes back for both
            // success and failure.
            isDownloading = false
            // On success the file is cached first, so the install card survives a cancelled
            // install, and then the install is requested immediately.
            result.onSuccess { file ->
                cachedUpdate = info to file
                requestInstall(file)
            }.onFailure { throwable ->
                Toast.makeText(
                    context,
                    throwable.message ?: "تعذر تنزيل التحديث.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        checkForUpdates()
    }

    Column(modifier = Modifier.fillMaxSize().background(TelsaRaBackground)) {
        TelsaRaTopHeader(
            icon = Icons.Rounded.ArrowBack,
            contentDescription = "العودة",
            onAction = onBack
        )

        // Scrolls vertically and pads for the navigation bar so the bottom help text is not hidden
        // behind it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
        ) {
            PlatformPageTitle(
                title = "التحديثات",
                subtitle = "استعرض التحديثات المتاحة وثبّتها بأمان"
            )

            Column(
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                SoftDashboardCard {
                    PlatformSectionTitle(
                        icon = Icons.Outlined.SystemUpdate,
                        title = "إصدار التطبيق",
                        subtitle = "الإصدار المثبت حالياً على هذا الجهاز"
                    )
                    Spacer(Modifier.height(18.dp))
                    UpdateMetric(label = "الإصدار الحالي", value = currentVersionName)
                }

                // Copied into a local val because a delegated state property cannot be smart-cast,
                // and the null check below needs the cast.
                val downloadedReadyUpdate = cachedUpdate
                // For example, with currentVersionCode 12 a cached versionCode of 13 shows the
                // card, while a cached 12 left over after installing does not.
                val installCardShown = downloadedReadyUpdate != null && downloadedReadyUpdate.first.versionCode > currentVersionCode
                if (installCardShown) {
                    SoftDashboardCard {
                        PlatformSectionTitle(
                            icon = Icons.Outlined.InstallMobile,
                            title = "التحديث جاهز للتثبيت",
                            subtitle = "تم تنزيل الإصدار ${downloadedReadyUpdate.first.versionName} والتحقق من سلامته."
                        )
                        Spacer(Modifier.height(14.dp))
                        StatusPill(text = "محفوظ على الجهاز ✓", backgroundColor = SuccessPale, contentColor = Success)
                        Spacer(Modifier.height(18.dp))
                        PrimaryPlatformButton(
                            text = "إعادة محاولة التثبيت",
                            icon = Icons.Outlined.InstallMobile,
                            onClick = { requestInstall(downloadedReadyUpdate.second) }
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = "لن يعيد هيروبوت تنزيل الملف. يمكنك إعادة محاولة التثبيت حتى بدون إنترنت.",
                            modifier = Modifier.fillMaxWidth(),
                            color = TelsaRaTextSecondary,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                // Switching on a local copy lets the Failure and Available branches smart-cast to
                // read message and update.
                when (val state = uiState) {
                    UpdatesUiState.Checking -> {
                        SoftDashboardCard {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(color = TelsaRaNavy, strokeWidth = 3.dp, modifier = Modifier.size(28.dp))
                                Spacer(Modifier.width(14.dp))
                                Text("جاري التحقق من آخر إصدار...", fontWeight = FontWeight.Bold, color = TelsaRaNavy)
                            }
                        }
                    }

                    UpdatesUiState.UpToDate -> {
                        SoftDashboardCard {
                            PlatformSectionTitle(
                                icon = Icons.Outlined.CheckCircle,
                                title = "التطبيق محدّث",
                                subtitle = "أنت تستخدم أحدث إصدار متاح حالياً."
                            )
                        }
                    }

                    is UpdatesUiState.Failure -> {
                        SoftDashboardCard {
                            PlatformSectionTitle(
                                icon = Icons.Outlined.Refresh,
                                title = if (installCardShown) "تعذر الاتصال بالخادم" else "تعذر التحقق من التحديثات",
                                subtitle = if (installCardShown) {
                                    "يمكنك تثبيت النسخة التي تم تنزيلها مسبقاً من البطاقة أعلاه."
                                } else {
                                    state.message
                                }
                            )
                        }
                    }

                    is UpdatesUiState.Available -> {
                        val update = state.update
                        val downloadedUpdate = cachedUpdate
                        // Matched by versionCode only; with no cache the left side is null, so the
                        // comparison is false and the download button shows.
                        val isCurrentUpdateDownloaded = downloadedUpdate?.first?.versionCode == update.versionCode

                        SoftDashboardCard {
                            PlatformSectionTitle(
                                icon = if (isCurrentUpdateDownloaded) Icons.Outlined.InstallMobile else Icons.Outlined.CloudDownload,
                                title = "يتوفر تحديث جديد",
                                subtitle = "الإصدار ${update.versionName}"
                            )
                            Spacer(Modifier.height(18.dp))
                            UpdateMetric(label = "الإصدار الجديد", value = update.versionName)
                            // The mandatory flag only adds a pill; nothing here blocks leaving the
                            // screen.
                            if (update.mandatory) {
                                Spacer(Modifier.height(8.dp))
                                StatusPill(text = "تحديث مهم")
                            }
                            if (update.notes.isNotEmpty()) {
                                Spacer(Modifier.height(18.dp))
                                Text("ما الجديد", color = TelsaRaNavy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                                Spacer(Modifier.height(8.dp))
                                update.notes.forEach { item ->
                                    Text("• $item", modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp), color = TelsaRaTextSecondary, style = MaterialTheme.typography.bodyMedium)
                                }
                            }
                            // Progress appears only inside the Available card, since that is the
                            // only branch that can start a download.
                            if (isDownloading) {
                                Spacer(Modifier.height(18.dp))
                                Text("جاري تنزيل التحديث: $downloadProgress%", color = TelsaRaNavy, fontWeight = FontWeight.Bold)
                                Spacer(Modifier.height(8.dp))
                                SoftProgressBar(progress = downloadProgress / 100f)
                            }
                            // Once this release is downloaded, installing is offered only through
                            // the ready-to-install card above, not here.
                            if (!isCurrentUpdateDownloaded) {
                                Spacer(Modifier.height(20.dp))
                                PrimaryPlatformButton(
                                    text = if (isDownloading) "جاري التنزيل..." else "تحديث الآن",
                                    icon = Icons.Outlined.CloudDownload,
                                    enabled = !isDownloading,
                                    onClick = { downloadUpdate(update) }
                                )
                            }
                        }
                    }
                }

                // Disabled while a check or download is running, so this button cannot start
                // overlapping work.
                OutlinedButton(
                    onClick = ::checkForUpdates,
                    modifier = Modifier.fillMaxWidth().height(53.dp),
                    enabled = uiState !is UpdatesUiState.Checking && !isDownloading,
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(1.dp, TelsaRaBorder)
                ) {
                    Icon(Icons.Outlined.Refresh, contentDescription = null, tint = TelsaRaNavy, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(9.dp))
                    Text("إعادة التحقق من التحديثات", color = TelsaRaNavy, fontWeight = FontWeight.Bold)
                }

                // Explains that the system shows its own confirmation screen and that a cancelled
                // or failed install keeps the file for another try.
                Text(
                    text = "بعد تنزيل الملف سيعرض Android شاشة تأكيد التثبيت. إذا ألغيت التثبيت أو فشل أول مرة، سيبقى الملف محفوظاً لإعادة المحاولة دون تنزيله مجدداً.",
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 8.dp),
                    color = TelsaRaTextSecondary,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall
                )

                Spacer(Modifier.height(20.dp))
            }
        }
    }
}

/**
 * Lays out one label and value pair, with the label at the start edge and the value at the end
 * edge of the row.
 */
@Composable
private fun UpdateMetric(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = TelsaRaTextSecondary, fontWeight = FontWeight.Medium)
        Text(value, color = TelsaRaNavy, fontWeight = FontWeight.Bold)
    }
}

/**
 * Shared by requestInstall and the settings-return callback. Any Throwable from starting the
 * install activity becomes a short toast instead of a crash, and the cached file is left untouched
 * for another attempt.
 */
@Suppress("DEPRECATION")
private fun launchInstaller(context: Context, manager: UpdateManager, file: File) {
    try {
        context.startActivity(manager.installIntent(file))
    } catch (_: Throwable) {
        Toast.makeText(context, "تعذر فتح شاشة تثبيت التحديث.", Toast.LENGTH_SHORT).show()
    }
}
