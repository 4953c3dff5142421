/*
 * Renders a screen for choosing which country number groups to export, with a search box,
 * select-all and clear actions, and a continue button. The caller owns the selection: the screen
 * only holds the search text and reports every change as a new key set through onSelectionChange.
 * Groups that match the query are split into Arab, other and unknown sections. countrySection then
 * renders each section as a header plus CountrySelectionRow items. The selected count and the
 * continue label are computed over the full group list, so groups hidden by a search still count.
 */
package cloud.telsara.extractor.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FilterAlt
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import cloud.telsara.extractor.processing.CountryNumberGroup
import cloud.telsara.extractor.ui.components.TelsaRaTopHeader
import cloud.telsara.extractor.ui.components.PlatformPageTitle
import cloud.telsara.extractor.ui.components.PrimaryPlatformButton
import cloud.telsara.extractor.ui.components.SoftDashboardCard
import cloud.telsara.extractor.ui.components.StatusPill
import cloud.telsara.extractor.ui.theme.TelsaRaBackground
import cloud.telsara.extractor.ui.theme.TelsaRaBorder
import cloud.telsara.extractor.ui.theme.TelsaRaNavy
import cloud.telsara.extractor.ui.theme.TelsaRaPrimary
import cloud.telsara.extractor.ui.theme.TelsaRaTealDark
import cloud.telsara.extractor.ui.theme.TelsaRaTealPale
import cloud.telsara.extractor.ui.theme.TelsaRaTextSecondary

import java.text.NumberFormat
import java.util.Locale

@Composable
fun CountryFilterScreen(
    groups: List<CountryNumberGroup>,
    selectedKeys: Set<String>,
    onSelectionChange: (Set<String>) -> Unit,
    onContinue: () -> Unit,
    onBack: () -> Unit,
) {
    // Only the search text is local state; it survives recomposition but not this composable
    // leaving composition.
    var query by remember { mutableStateOf("") }
    // Trimmed and lowercased on every recomposition, so "  Iraq " reaches matchesQuery as "iraq".
    val normalizedQuery = query.trim().lowercase(Locale.getDefault())
    // Keyed on the normalized text, so adding only leading or trailing spaces does not refilter.
    val filteredGroups = remember(groups, normalizedQuery) { groups.filter { group -> group.matchesQuery(normalizedQuery) } }
    // The three filters are disjoint: a group flagged as unknown goes only to the unknown section
    // even if isArabCountry is set, so each group appears once and row keys stay unique in the
    // LazyColumn.
    val arabGroups = remember(filteredGroups) { filteredGroups.filter { group -> group.isArabCountry && !group.isUnknown } }
    val otherGroups = remember(filteredGroups) { filteredGroups.filter { group -> !group.isArabCountry && !group.isUnknown } }
    val unknownGroups = remember(filteredGroups) { filteredGroups.filter { group -> group.isUnknown } }
    // Sums over all groups, not the filtered ones, and keys that match no group add nothing; two
    // selected groups with counts 120 and 30 give 150.
    val selectedTotal = remember(groups, selectedKeys) { groups.asSequence().filter { selectedKeys.contains(it.key) }.sumOf { it.count } }
    // Compares sizes only, which relies on selectedKeys holding keys taken from groups, as the
    // select-all and toggle paths produce.
    val allSelected = groups.isNotEmpty() && selectedKeys.size == groups.size

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TelsaRaBackground)
            .padding(bottom = 4.dp),
    ) {
        TelsaRaTopHeader(icon = Icons.Rounded.ArrowBack, contentDescription = "العودة", onAction = onBack)
        PlatformPageTitle(
            title = "فلترة الدول",
            subtitle = "اختر دولة واحدة أو عدة دول للتصدير",
        )

        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SoftDashboardCard(highlighted = false) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text = "نتائج الدول", style = MaterialTheme.typography.titleMedium, color = TelsaRaNavy, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(3.dp))
                        // Reports the total number of detected groups, independent of the current
                        // search.
                        Text(text = "تم اكتشاف ${formatNumber(groups.size)} دولة أو مجموعة.", style = MaterialTheme.typography.bodySmall, color = TelsaRaTextSecondary)
                    }
                    StatusPill(text = "${formatNumber(selectedTotal)} رقم", backgroundColor = TelsaRaTealPale, contentColor = TelsaRaTealDark)
                }
            }

            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("البحث عن دولة أو كود +986...") },
                leadingIcon = { Icon(imageVector = Icons.Outlined.Search, contentDescription = null) },
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = TelsaRaBackground, unfocusedContainerColor = TelsaRaBackground, focusedBorderColor = TelsaRaPrimary, unfocusedBorderColor = TelsaRaBorder),
            )

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // Selects every group, including those the search currently hides.
                TextButton(onClick = { onSelectionChange(groups.mapTo(mutableSetOf()) { it.key }) }) { Text("تحديد الكل") }
                TextButton(onClick = { onSelectionChange(emptySet()) }, enabled = selectedKeys.isNotEmpty()) { Text("إلغاء التحديد") }
            }
        }

        // weight(1f) gives the list the space left between the header block and the bottom
        // buttons, keeping the buttons pinned.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // Shown when the search leaves nothing. The sections below then add no items, because
            // countrySection returns early for an empty list.
            if (filteredGroups.isEmpty()) {
                item {
                    Text(text = "لا توجد دولة مطابقة للبحث.", style = MaterialTheme.typography.bodyMedium, color = TelsaRaTextSecondary, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 28.dp))
                }
            }
            // Sections appear in a fixed order: Arab countries, then the rest, then unknown.
            countrySection("الدول العربية", arabGroups, selectedKeys, onSelectionChange)
            countrySection("بقية الدول", otherGroups, selectedKeys, onSelectionChange)
            countrySection("غير محددة الدولة", unknownGroups, selectedKeys, onSelectionChange)
            item { Spacer(modifier = Modifier.height(6.dp)) }
        }

        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            // With 2 of 5 groups selected totalling 1234 numbers, the label reads "متابعة بـ 1,234
            // رقم"; with all 5 it switches to the all-countries text.
            val buttonText = when {
                selectedKeys.isEmpty() -> "اختر دولة واحدة على الأقل"
                allSelected -> "متابعة بكل الدول"
                else -> "متابعة بـ ${formatNumber(selectedTotal)} رقم"
            }
            // Disabled on an empty selection, so this button never calls onContinue with nothing
            // chosen.
            PrimaryPlatformButton(text = buttonText, icon = Icons.Outlined.FilterAlt, onClick = onContinue, enabled = selectedKeys.isNotEmpty())
            OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(14.dp), border = BorderStroke(1.dp, TelsaRaBorder)) { Text("رجوع", color = TelsaRaNavy, fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * Clicking either the card or the checkbox calls the same onToggle, and the row holds no selection
 * state of its own.
 */
@Composable
private fun CountrySelectionRow(group: CountryNumberGroup, selected: Boolean, onToggle: () -> Unit) {
    SoftDashboardCard(modifier = Modifier.clickable(onClick = onToggle), contentPadding = PaddingValues(horizontal = 14.dp, vertical = 11.dp), highlighted = false) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = selected, onCheckedChange = { onToggle() }, colors = CheckboxDefaults.colors(checkedColor = TelsaRaTealDark, uncheckedColor = TelsaRaTextSecondary, checkmarkColor = Color.White))
            Icon(imageVector = Icons.Outlined.Public, contentDescription = null, modifier = Modifier.size(24.dp), tint = if (selected) TelsaRaTealDark else TelsaRaTextSecondary)
            Column(modifier = Modifier.weight(1f)) {
                Text(text = group.displayName, style = MaterialTheme.typography.bodyLarge, color = TelsaRaNavy, fontWeight = FontWeight.Bold)
                // The calling-code line is omitted when the label is blank, which keeps
                // unknown-style rows to a single line.
                if (group.callingCodeLabel.isNotBlank()) {
                    Spacer(Modifier.height(2.dp))
                    Text(text = group.callingCodeLabel, style = MaterialTheme.typography.bodySmall, color = TelsaRaTextSecondary)
                }
            }
            StatusPill(text = formatNumber(group.count), backgroundColor = if (selected) TelsaRaTealPale else TelsaRaBackground, contentColor = if (selected) TelsaRaTealDark else TelsaRaTextSecondary)
        }
    }
}

/**
 * Emits nothing for an empty list. Otherwise it adds a header keyed by "section_" plus the title,
 * then one row per group keyed by group.key. All keys must be unique across the whole list, which
 * the distinct titles and the disjoint section filters provide.
 */
private fun LazyListScope.countrySection(title: String, groups: List<CountryNumberGroup>, selectedKeys: Set<String>, onSelectionChange: (Set<String>) -> Unit) {
    if (groups.isEmpty()) return
    item(key = "section_$title") {
        Text(text = title, style = MaterialTheme.typography.titleSmall, color = TelsaRaTealDark, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth().padding(start = 4.dp, end = 4.dp, top = 8.dp, bottom = 2.dp))
    }
    // Each toggle copies the selection and hands the copy to the caller, leaving the received set
    // unchanged. If add returns false the key was already present and is removed instead, so {"a"}
    // toggled on "a" becomes {}.
    items(groups, key = { it.key }) { group ->
        CountrySelectionRow(group = group, selected = selectedKeys.contains(group.key), onToggle = { onSelectionChange(selectedKeys.toMutableSet().apply { if (!add(group.key)) remove(group.key) }) })
    }
}

/**
 * Always uses US grouping and Western digits whatever the device locale, so 1234567 becomes
 * "1,234,567".
 */
private fun formatNumber(value: Int): String = NumberFormat.getIntegerInstance(Locale.US).format(value)
