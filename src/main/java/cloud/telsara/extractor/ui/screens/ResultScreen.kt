/*
 * Shows the outcome of one extraction and the actions on its exported files. ResultScreen reads
 * only the ExtractionResult passed in: the counts card and an optional limited-result card come
 * from its fields, and each non-null file becomes a ResultFileRow. Each row owns its own save
 * launcher and message, copying through copyFileToUri off the main thread, while sharing goes
 * through shareResultFile and a FileProvider content URI. Navigation is left to the callbacks; the
 * only screen state, the confirmation flag, stands between the new-process button and
 * onNewProcess.
 */
package cloud.telsara.extractor.ui.screens

import android.content.Context
import android.content.Intent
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Contacts
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material.icons.outlined.SaveAlt
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import cloud.telsara.extractor.processing.ExtractionResult
import cloud.telsara.extractor.ui.components.PlatformIconBox
import cloud.telsara.extractor.ui.components.PlatformPageTitle
import cloud.telsara.extractor.ui.components.PlatformSectionTitle
import cloud.telsara.extractor.ui.components.PrimaryPlatformButton
import cloud.telsara.extractor.ui.components.SoftDashboardCard
import cloud.telsara.extractor.ui.components.StatusPill
import cloud.telsara.extractor.ui.components.TelsaRaTopHeader
import cloud.telsara.extractor.ui.copyFileToUri
import cloud.telsara.extractor.ui.theme.ErrorSoft
import cloud.telsara.extractor.ui.theme.Success
import cloud.telsara.extractor.ui.theme.TelsaRaBackground
import cloud.telsara.extractor.ui.theme.TelsaRaBorder
import cloud.telsara.extractor.ui.theme.TelsaRaNavy
import cloud.telsara.extractor.ui.theme.TelsaRaTealDark
import cloud.telsara.extractor.ui.theme.TelsaRaTextSecondary
import cloud.telsara.extractor.ui.theme.WarningPale
import cloud.telsara.extractor.ui.theme.WarningSoft
import java.io.File
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each MIME type is used twice for its file: as the type the save picker's CreateDocument contract
 * creates and as the type of the share intent, so the two stay in step.
 */
private const val MIME_CSV = "text/csv"
private const val MIME_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
private const val MIME_VCF = "text/x-vcard"

/**
 * The finished extraction: counts, the limited notice, each exported file (save where the user
 * picks, or share), Google contacts and a new process after the user confirms.
 */
@Composable
fun ResultScreen(
    result: ExtractionResult,
    onUpgrade: () -> Unit,
    onOpenGoogleContacts: () -> Unit,
    onNewProcess: () -> Unit,
    onBack: () -> Unit,
) {
    // True while the new-process confirmation is open. It is held with remember, not
    // rememberSaveable, so recreating the activity closes the dialog.
    var confirmNewProcess by remember { mutableStateOf(false) }

    // Only the inner column scrolls; the header stays fixed above it.
    Column(Modifier.fillMaxSize().background(TelsaRaBackground)) {
        TelsaRaTopHeader(icon = Icons.Rounded.ArrowBack, contentDescription = "العودة", onAction = onBack)
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
        ) {
            PlatformPageTitle("تم تجهيز الملفات", "احفظ الملفات أو شاركها، أو احفظ الأرقام في جهات اتصال Google")
            Column(
                Modifier.padding(horizontal = 18.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                SoftDashboardCard(highlighted = true) {
                    ResultCountRow("الأرقام الفريدة", result.totalCount)
                    Spacer(Modifier.height(10.dp))
                    ResultCountRow("الأرقام المصدّرة", result.exportedCount)
                    // listOfNotNull drops null labels and the filter drops blank ones, so a
                    // missing selection, country or naming label leaves no empty line or stray
                    // spacer; each label that is shown gets its own 6dp gap above it.
                    listOfNotNull(result.sourceSelectionLabel, result.countrySelectionLabel, result.namingLabel)
                        .filter { it.isNotBlank() }
                        .forEach { label ->
                            Spacer(Modifier.height(6.dp))
                            Text(label, color = TelsaRaTextSecondary, style = MaterialTheme.typography.bodySmall)
                        }
                }

                // The limited card appears only when isLimited is set. Its sentence formats all
                // three counts the same way; exportedCount 1500, totalCount 4200 and lockedCount
                // 2700 read as 1,500, 4,200 and 2,700. Its button hands control to onUpgrade.
                if (result.isLimited) {
                    SoftDashboardCard {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            PlatformIconBox(Icons.Outlined.Lock, containerColor = WarningPale, tint = WarningSoft)
                            Column(Modifier.weight(1f)) {
                                Text("نتيجة محدودة", color = TelsaRaNavy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                                Spacer(Modifier.height(3.dp))
                                Text(
                                    "تم تصدير ${formatResultNumber(result.exportedCount)} من ${formatResultNumber(result.totalCount)} رقم، و${formatResultNumber(result.lockedCount)} رقم مقفل في خطتك الحالية.",
                                    color = TelsaRaTextSecondary,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }
                        Spacer(Modifier.height(14.dp))
                        PrimaryPlatformButton(text = "عرض الخطط لفتح كل الأرقام", icon = Icons.Outlined.WorkspacePremium, onClick = onUpgrade)
                    }
                }

                SoftDashboardCard {
                    PlatformSectionTitle(icon = Icons.Outlined.Description, title = "الملفات", subtitle = "احفظ كل ملف في المكان الذي تختاره أو شاركه")
                    // The CSV row is always shown because csvFile is non-null; the Excel and VCF
                    // rows appear only when their files exist.
                    ResultFileRow("ملف CSV", result.csvFile, MIME_CSV)
                    result.xlsxFile?.let { ResultFileRow("ملف Excel", it, MIME_XLSX) }
                    result.vcfFile?.let { ResultFileRow("ملف جهات الاتصال VCF", it, MIME_VCF) }
                }

                // Shown for every result, limited or not; the screen passes no numbers and leaves
                // the contacts flow to the onOpenGoogleContacts callback.
                PrimaryPlatformButton(text = "حفظ في جهات اتصال Google", icon = Icons.Outlined.Contacts, onClick = onOpenGoogleContacts)

                // This button only raises the confirmation flag; onNewProcess runs from the
                // dialog, so a single tap cannot discard the result.
                OutlinedButton(
                    onClick = { confirmNewProcess = true },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(1.dp, TelsaRaBorder)
                ) {
                    Icon(Icons.Outlined.RestartAlt, contentDescription = null, tint = TelsaRaTealDark)
                    Spacer(Modifier.size(8.dp))
                    Text("بدء عملية جديدة", color = TelsaRaNavy, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(22.dp))
            }
        }
    }

    // Tapping outside, pressing Back or choosing cancel only clears the flag. Confirm clears it
    // first and then calls onNewProcess, so the dialog is already closed if the screen stays
    // composed.
    if (confirmNewProcess) {
        AlertDialog(
            onDismissRequest = { confirmNewProcess = false },
            title = newProcessDialogTitle,
            text = newProcessDialogText,
            confirmButton = {
                TextButton(onClick = { confirmNewProcess = false; onNewProcess() }, content = newProcessConfirmButtonContent)
            },
            dismissButton = {
                TextButton(onClick = { confirmNewProcess = false }, content = newProcessCancelButtonContent)
            }
        )
    }
}

@Composable
private fun ResultCountRow(title: String, value: Int) {
    // Title on one side and the formatted count in a pill on the other; a value of 12345 appears
    // as 12,345 followed by the unit word.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = TelsaRaNavy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
        StatusPill(text = "${formatResultNumber(value)} رقم")
    }
}

/**
 * One exported file: "save" copies it where the user picks (the picker suggests its own name),
 * "share" hands it to another app through the FileProvider.
 */
@Composable
private fun ResultFileRow(title: String, file: File, mimeType: String) {
    val context = LocalContext.current
    // The scope is tied to this row's composition, so a copy that is still running is cancelled if
    // the row leaves the screen.
    val scope = rememberCoroutineScope()
    // The outcome of the last save shows under the buttons; null until the user saves.
    var saveMessage by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // CreateDocument asks the system picker to create a file of this row's MIME type and returns
    // its Uri, or null when the user cancels. A cancelled pick returns early and leaves the
    // previous message unchanged.
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(mimeType)) { destination ->
        if (destination == null) return@rememberLauncherForActivityResult
        scope.launch {
            // The copy runs on the IO dispatcher, and runCatching turns any thrown error into a
            // failed Result instead of letting it escape the coroutine.
            val outcome = runCatching { withContext(Dispatchers.IO) { copyFileToUri(context, destination, file) } }
            // Success maps to (true, fixed text). Failure maps to (false, the exception's
            // message), falling back to fixed text when the message is null. Each new save
            // replaces the previous message.
            saveMessage = outcome.fold(onSuccess = { true to "تم حفظ الملف" }, onFailure = { false to (it.message ?: "تعذر حفظ الملف") })
        }
    }

    Spacer(Modifier.height(14.dp))
    Text(title, color = TelsaRaNavy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
    // The file's own name is shown here and is also handed to the picker as the suggested name.
    Text(file.name, color = TelsaRaTextSecondary, style = MaterialTheme.typography.bodySmall)
    Spacer(Modifier.height(8.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Both buttons take weight(1f), so they split the row's width equally after the 10dp gap.
        OutlinedButton(onClick = { saveLauncher.launch(file.name) }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(14.dp), border = BorderStroke(1.dp, TelsaRaBorder)) {
            Icon(Icons.Outlined.SaveAlt, contentDescription = null, tint = TelsaRaTealDark)
            Spacer(Modifier.size(6.dp))
            Text("حفظ", color = TelsaRaNavy)
        }
        // Sharing runs directly from the click and never touches saveMessage, so the row shows no
        // outcome for it.
        OutlinedButton(onClick = { shareResultFile(context, file, mimeType) }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(14.dp), border = BorderStroke(1.dp, TelsaRaBorder)) {
            Icon(Icons.Outlined.Share, contentDescription = null, tint = TelsaRaTealDark)
            Spacer(Modifier.size(6.dp))
            Text("مشاركة", color = TelsaRaNavy)
        }
    }
    // The Boolean picks the colour: Success for a saved file, ErrorSoft for a failure.
    saveMessage?.let { (saved, message) ->
        Spacer(Modifier.height(6.dp))
        Text(message, color = if (saved) Success else ErrorSoft, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The authority is the package name plus ".fileprovider", the one the manifest declares.
 */
private fun shareResultFile(context: Context, file: File, mimeType: String) {
    // getUriForFile throws IllegalArgumentException when the file lies outside the paths
    // configured for that provider, so exported files have to be written under one of them.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = mimeType
        putExtra(Intent.EXTRA_STREAM, uri)
        // The read grant lets the app picked in the chooser open the content URI, which it could
        // not read through the app's private file path.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // Wrapping the intent in a chooser shows the app list every time rather than reusing a
    // remembered default.
    context.startActivity(Intent.createChooser(send, "مشاركة الملف"))
}

/**
 * Locale.US fixes the grouping separator and Western digits whatever the device locale is: 1234567
 * becomes 1,234,567.
 */
private fun formatResultNumber(value: Int): String = NumberFormat.getIntegerInstance(Locale.US).format(value)
