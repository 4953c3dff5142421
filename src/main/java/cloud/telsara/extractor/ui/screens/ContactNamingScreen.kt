/*
 * Renders the screen where contact names are chosen for exported or saved numbers: either the
 * phone number itself or a numbered sequence built from a prefix. ContactNamingScreen shows a
 * locked upgrade card or the editor, depending on featureEnabled. isExportFlow switches the
 * subtitle, the primary button label and the back text between the export path and the
 * default-settings path. The screen keeps no state of its own. Every edit builds a copy of
 * ContactNamingOptions and passes it to onOptionsChange, so the caller must feed the new options
 * back in before any field or preview changes. Preview names come from up to three sorted sample
 * numbers through options.nameFor.
 */
package cloud.telsara.extractor.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Numbers
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cloud.telsara.extractor.processing.ContactNamingMode
import cloud.telsara.extractor.processing.ContactNamingOptions
import cloud.telsara.extractor.ui.components.TelsaRaTopHeader
import cloud.telsara.extractor.ui.components.PlatformPageTitle
import cloud.telsara.extractor.ui.components.PlatformSectionTitle
import cloud.telsara.extractor.ui.components.PrimaryPlatformButton
import cloud.telsara.extractor.ui.components.SoftDashboardCard
import cloud.telsara.extractor.ui.components.StatusPill
import cloud.telsara.extractor.ui.theme.TelsaRaBackground
import cloud.telsara.extractor.ui.theme.TelsaRaBorder
import cloud.telsara.extractor.ui.theme.TelsaRaNavy
import cloud.telsara.extractor.ui.theme.TelsaRaTealDark
import cloud.telsara.extractor.ui.theme.TelsaRaTealPale
import cloud.telsara.extractor.ui.theme.TelsaRaTextSecondary
import java.text.NumberFormat
import java.util.Locale

/**
 * exportCount is optional: a null value hides the count pill in the preview card, while any
 * number, including zero, is shown.
 */
@Composable
fun ContactNamingScreen(
    featureEnabled: Boolean,
    options: ContactNamingOptions,
    sampleNumbers: List<String>,
    exportCount: Int?,
    isExportFlow: Boolean,
    onOptionsChange: (ContactNamingOptions) -> Unit,
    onPrimaryAction: () -> Unit,
    onUpgrade: () -> Unit,
    onBack: () -> Unit
) {
    // The outer column is the one that scrolls, so the header and page title scroll away together
    // with the cards rather than staying pinned.
    Column(
        Modifier
            .fillMaxSize()
            .background(TelsaRaBackground)
            .verticalScroll(rememberScrollState())
    ) {
        TelsaRaTopHeader(Icons.Rounded.ArrowBack, "العودة", onBack)
        PlatformPageTitle(
            title = "إعدادات التسمية",
            subtitle = if (isExportFlow) "اختر أسماء جهات الاتصال قبل إنشاء الملف" else "حدد طريقة التسمية الافتراضية للعمليات القادمة"
        )
        Column(
            Modifier
                .padding(horizontal = 18.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // With the feature locked, neither the editor nor the primary action is composed, so
            // options cannot change from this screen; only upgrade and back remain reachable.
            if (!featureEnabled) {
                LockedNamingCard(onUpgrade = onUpgrade)
            } else {
                NamingEditor(options, sampleNumbers, exportCount, isExportFlow, onOptionsChange, onPrimaryAction)
            }
            // This button sits after both branches, so it appears whether or not the feature is
            // locked, and it calls the same onBack as the header arrow.
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(53.dp),
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(1.dp, TelsaRaBorder)
            ) {
                Icon(Icons.Rounded.ArrowBack, contentDescription = null, tint = TelsaRaTealDark)
                Spacer(Modifier.size(8.dp))
                Text(if (isExportFlow) "العودة لفلترة الدول" else "العودة للرئيسية", color = TelsaRaNavy, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun LockedNamingCard(onUpgrade: () -> Unit) {
    SoftDashboardCard {
        PlatformSectionTitle(
            Icons.Outlined.TextFields,
            "التسمية المتقدمة",
            "هذه الميزة غير متاحة في خطتك الحالية."
        )
        Spacer(Modifier.height(18.dp))
        // The same string goes in as both name and phone, so the locked preview shows a number
        // used as its own name.
        NamingPreviewRow("+967771234567", "+967771234567")
        Spacer(Modifier.height(20.dp))
        PrimaryPlatformButton("عرض الخطط", Icons.Outlined.Key, onUpgrade)
    }
}

@Composable
private fun NamingEditor(
    options: ContactNamingOptions,
    sampleNumbers: List<String>,
    exportCount: Int?,
    isExportFlow: Boolean,
    onOptionsChange: (ContactNamingOptions) -> Unit,
    onPrimaryAction: () -> Unit
) {
    SoftDashboardCard {
        PlatformSectionTitle(
            Icons.Outlined.TextFields,
            "طريقة التسمية",
            "يمكن استخدام الرقم كاسم أو إنشاء أسماء متسلسلة ببادئة مخصصة."
        )
        Spacer(Modifier.height(16.dp))
        // Choosing a mode copies the options with only mode changed, so prefix, startNumber and
        // padding survive switching back and forth between modes.
        NamingModeRow(
            title = "استخدام الرقم كاسم",
            description = "مثال: +967771234567",
            selected = options.mode == ContactNamingMode.PHONE_NUMBER,
            onClick = { onOptionsChange(options.copy(mode = ContactNamingMode.PHONE_NUMBER)) }
        )
        Spacer(Modifier.height(10.dp))
        NamingModeRow(
            title = "تسمية متسلسلة",
            description = "مثال: عميل 001، عميل 002",
            selected = options.mode == ContactNamingMode.CUSTOM_SEQUENCE,
            onClick = { onOptionsChange(options.copy(mode = ContactNamingMode.CUSTOM_SEQUENCE)) }
        )
        // The prefix, start and padding fields exist only in sequence mode; in number mode their
        // values stay in options but cannot be edited.
        if (options.mode == ContactNamingMode.CUSTOM_SEQUENCE) {
            Spacer(Modifier.height(18.dp))
            // A longer input is cut to MAX_PREFIX_LENGTH rather than rejected, so a pasted prefix
            // keeps its first characters.
            OutlinedTextField(
                value = options.prefix,
                onValueChange = { onOptionsChange(options.copy(prefix = it.take(ContactNamingOptions.MAX_PREFIX_LENGTH))) },
                label = { Text("البادئة") },
                placeholder = { Text("مثال: عميل") },
                leadingIcon = { Icon(Icons.Outlined.TextFields, contentDescription = null) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp)
            )
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Non-digits are removed, and at most nine digits are kept, so the parsed value
                // always fits in an Int (999999999 is below Int.MAX_VALUE). An empty field yields
                // 0. For example, "0a12" becomes "012" and then 12, and because the field shows
                // startNumber.toString(), it redraws as "12".
                OutlinedTextField(
                    value = options.startNumber.toString(),
                    onValueChange = {
                        val value = it.filter(Char::isDigit).take(9).toIntOrNull() ?: 0
                        onOptionsChange(options.copy(startNumber = value))
                    },
                    label = { Text("البداية") },
                    leadingIcon = { Icon(Icons.Filled.Numbers, contentDescription = null) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(14.dp)
                )
                // With padding 2 shown, typing 4 gives "24". Dropping the first "2" leaves "4",
                // which is clamped into MIN_PADDING..MAX_PADDING. Typing 2 again gives "22", which
                // leaves "2". Deleting the digit leaves an empty string that parses to null, which
                // falls back to MIN_PADDING.
                OutlinedTextField(
                    value = options.padding.toString(),
                    onValueChange = {
                        // The digit shown is dropped so that the one typed beside it replaces it.
                        val value = it.filter(Char::isDigit).replaceFirst(options.padding.toString(), "").take(1)
                            .toIntOrNull()?.coerceIn(ContactNamingOptions.MIN_PADDING, ContactNamingOptions.MAX_PADDING) ?: ContactNamingOptions.MIN_PADDING
                        onOptionsChange(options.copy(padding = value))
                    },
                    label = { Text("الخانات") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(14.dp)
                )
            }
        }
    }
    // The preview card reads the same options object as the editor above, so each edit re-renders
    // the sample names on the next composition.
    SoftDashboardCard(highlighted = false) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("معاينة الأسماء", color = TelsaRaNavy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // The count is formatted with US grouping, so 12345 appears as "12,345" in the pill.
            if (exportCount != null) StatusPill("${exportCount.formatNumber()} جهة", backgroundColor = TelsaRaTealPale, contentColor = TelsaRaTealDark)
        }
        Spacer(Modifier.height(14.dp))
        // Each preview row pairs the phone with its position (0, 1, 2) and lets options.nameFor
        // decide the name, so sequence numbering in the preview follows the sorted order.
        val previews = sampleNumbers.previewNumbers()
        previews.forEachIndexed { index, phone ->
            NamingPreviewRow(options.nameFor(phone, index), phone)
            // Spacers go only between rows: three previews get two gaps, and a single preview gets
            // none.
            if (index < previews.lastIndex) Spacer(Modifier.height(8.dp))
        }
    }
    // The action is enabled in number mode, or in sequence mode once the prefix has a non-space
    // character; a prefix of only spaces keeps it disabled.
    PrimaryPlatformButton(
        text = if (isExportFlow) "إنشاء ملف CSV" else "حفظ إعدادات التسمية",
        icon = Icons.Outlined.Save,
        onClick = onPrimaryAction,
        enabled = options.mode == ContactNamingMode.PHONE_NUMBER || options.prefix.trim().isNotBlank()
    )
    // The note depends only on the mode, not on isExportFlow. In sequence mode it explains that
    // contacts continue from the highest existing number with the same prefix, while export files
    // start at the chosen start number.
    Text(
        text = if (options.mode == ContactNamingMode.CUSTOM_SEQUENCE) {
            "في Google Contacts يبحث هيروبوت عن أكبر تسلسل موجود بنفس البادئة ويكمل من الرقم التالي تلقائياً. في ملفات التصدير يبدأ من الرقم المحدد أعلاه."
        } else {
            "سيُحفظ الرقم الدولي نفسه في عمود الاسم وعمود الهاتف."
        },
        modifier = Modifier.fillMaxWidth(),
        color = TelsaRaTextSecondary,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodySmall
    )
}

@Composable
private fun NamingModeRow(title: String, description: String, selected: Boolean, onClick: () -> Unit) {
    // Both the whole row and its RadioButton call the same onClick, so tapping the text or the
    // circle selects the mode the same way.
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (selected) TelsaRaTealPale else TelsaRaBackground, RoundedCornerShape(15.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The radio only mirrors selected; it has no state of its own, so it changes only when the
        // caller passes new options.
        RadioButton(
            selected = selected,
            onClick = onClick,
            colors = RadioButtonDefaults.colors(selectedColor = TelsaRaTealDark)
        )
        Column(Modifier.weight(1f)) {
            Text(title, color = TelsaRaNavy, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(2.dp))
            Text(description, color = TelsaRaTextSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun NamingPreviewRow(name: String, phone: String) {
    // The name takes the remaining width through weight(1f), so the phone keeps its full width and
    // a long name is cut to one line.
    Row(
        Modifier
            .fillMaxWidth()
            .background(TelsaRaBackground, RoundedCornerShape(13.dp))
            .padding(horizontal = 13.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(name, color = TelsaRaNavy, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f), maxLines = 1)
        Spacer(Modifier.size(10.dp))
        Text(phone, color = TelsaRaTextSecondary, style = MaterialTheme.typography.bodySmall, maxLines = 1)
    }
}

private fun List<String>.previewNumbers(): List<String> {
    // The sort is plain string order, not numeric. For example, "+9677…", "+2010…" and "+9665…"
    // become "+2010…", "+9665…", "+9677…", and only the first three are kept.
    val preview = asSequence().sorted().take(3).toList()
    // An empty sample list falls back to three fixed numbers, so the preview card always shows
    // rows.
    return preview.ifEmpty { listOf("+967771234567", "+966501234567", "+201001234567") }
}

/**
 * The US locale is fixed so grouping uses commas and Western digits whatever the device locale is.
 */
private fun Int.formatNumber(): String = NumberFormat.getIntegerInstance(Locale.US).format(this)
