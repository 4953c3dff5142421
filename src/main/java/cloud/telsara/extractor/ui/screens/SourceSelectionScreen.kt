/*
 * Lets the user pick groups or labels from the catalog before extraction. The mode decides which
 * catalog list becomes SourceSelectionItem rows and which number lists back the running total;
 * both are rebuilt only when the catalog or mode changes. The choice lives in selectedKeys, which
 * the search filter, select-all, clear and row toggles read or replace. The number total is
 * recomputed from it as a de-duplicated union, and continue hands the whole key set to onContinue,
 * including checked sources the current search hides.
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.automirrored.outlined.Label
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cloud.telsara.extractor.processing.ExtractionMode
import cloud.telsara.extractor.processing.WhatsAppExtractionCatalog
import cloud.telsara.extractor.ui.components.PlatformPageTitle
import cloud.telsara.extractor.ui.components.PrimaryPlatformButton
import cloud.telsara.extractor.ui.components.SoftDashboardCard
import cloud.telsara.extractor.ui.components.StatusPill
import cloud.telsara.extractor.ui.components.TelsaRaTopHeader
import cloud.telsara.extractor.ui.theme.TelsaRaBackground
import cloud.telsara.extractor.ui.theme.TelsaRaBorder
import cloud.telsara.extractor.ui.theme.TelsaRaNavy
import cloud.telsara.extractor.ui.theme.TelsaRaPrimary
import cloud.telsara.extractor.ui.theme.TelsaRaTealDark
import cloud.telsara.extractor.ui.theme.TelsaRaTealPale
import cloud.telsara.extractor.ui.theme.TelsaRaTextSecondary
import java.text.NumberFormat
import java.util.Locale

/**
 * Lists the catalog's groups (GROUPS mode) or labels (LABELS mode) to choose from; continue hands
 * back the checked keys.
 */
@Composable
fun SourceSelectionScreen(
    mode: ExtractionMode,
    catalog: WhatsAppExtractionCatalog,
    initialSelectedKeys: Set<String> = emptySet(),
    onContinue: (Set<String>) -> Unit,
    onBack: () -> Unit,
) {
    val isLabels = mode == ExtractionMode.LABELS
    // A row's count is the size of its number list, and only group rows fill in member and
    // unresolved counts.
    val items = remember(catalog, isLabels) {
        if (isLabels) {
            catalog.labelSources.map { SourceSelectionItem(key = it.key, name = it.name, count = it.numbers.size) }
        } else {
            catalog.groupSources.map { SourceSelectionItem(key = it.key, name = it.name, count = it.numbers.size, memberCount = it.totalMemberIdentities, unresolvedCount = it.unresolvedMemberIdentities) }
        }
    }
    // Numbers by key, so the total counts a number shared by two checked sources once.
    val numbersByKey = remember(catalog, isLabels) {
        if (isLabels) catalog.labelSources.associate { it.key to it.numbers } else catalog.groupSources.associate { it.key to it.numbers }
    }
    // Starting keys not present in the current items are dropped, so initial keys {a, x} against
    // items a and b start as {a}. Because the state is keyed on items, a new catalog or mode
    // resets the choice to this filtered starting set.
    var selectedKeys by remember(items) { mutableStateOf(initialSelectedKeys.filterTo(mutableSetOf()) { key -> items.any { it.key == key } }.toSet()) }
    var query by remember { mutableStateOf("") }
    // Trimmed and lowercased in the default locale, so " Sales " matches a source named "sales
    // team". An empty query shows every item.
    val normalizedQuery = query.trim().lowercase(Locale.getDefault())
    // Matching is a case-insensitive substring test on the name only; keys and counts are not
    // searched.
    val filteredItems = remember(items, normalizedQuery) { items.filter { normalizedQuery.isEmpty() || it.name.lowercase(Locale.getDefault()).contains(normalizedQuery) } }
    // This is a union, not a sum: sources with numbers {1, 2} and {2, 3} give 3, not 4. A key with
    // no entry in the map adds nothing.
    val selectedTotal = remember(numbersByKey, selectedKeys) { selectedKeys.flatMapTo(mutableSetOf()) { numbersByKey[it].orEmpty() }.size }
    val noun = if (isLabels) "تصنيف" else "مجموعة"

    Column(Modifier.fillMaxSize().background(TelsaRaBackground).padding(bottom = 4.dp)) {
        TelsaRaTopHeader(icon = Icons.Rounded.ArrowBack, contentDescription = "العودة", onAction = onBack)
        PlatformPageTitle(
            title = if (isLabels) "اختيار التصنيفات" else "اختيار المجموعات",
            subtitle = "${mode.title}: اختر $noun واحدة أو أكثر لاستخراج أرقامها"
        )

        Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SoftDashboardCard {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "تم العثور على ${formatSourceNumber(items.size)} $noun",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                        color = TelsaRaNavy,
                        fontWeight = FontWeight.Bold
                    )
                    // The pill shows the de-duplicated total of the checked sources, not of the
                    // filtered list.
                    StatusPill(text = "${formatSourceNumber(selectedTotal)} رقم")
                }
            }

            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(if (isLabels) "البحث باسم التصنيف..." else "البحث باسم المجموعة...") },
                leadingIcon = searchIcon,
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = TelsaRaBackground, unfocusedContainerColor = TelsaRaBackground, focusedBorderColor = TelsaRaPrimary, unfocusedBorderColor = TelsaRaBorder),
            )

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // Select all takes every source, including ones the current search hides.
                TextButton(onClick = { selectedKeys = items.mapTo(mutableSetOf()) { it.key } }, enabled = items.isNotEmpty(), content = selectAllButtonContent)
                // Clearing also drops checked sources that the search is hiding.
                TextButton(onClick = { selectedKeys = emptySet() }, enabled = selectedKeys.isNotEmpty(), content = deselectAllButtonContent)
            }
        }

        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // With nothing to show, the message tells an empty catalog apart from a search with no
            // match, judged by whether items itself is empty.
            if (filteredItems.isEmpty()) {
                item {
                    Text(
                        text = if (items.isEmpty()) "لا توجد ${if (isLabels) "تصنيفات" else "مجموعات"} في هذه النسخة." else "لا توجد نتيجة مطابقة للبحث.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = TelsaRaTextSecondary,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(top = 28.dp)
                    )
                }
            }
            // Rows are keyed by source key so each keeps its identity as the filter changes.
            // LazyColumn requires these keys to be unique, so two sources sharing a key would fail
            // here.
            items(filteredItems, key = { it.key }) { item ->
                SourceSelectionRow(item = item, isLabel = isLabels, selected = item.key in selectedKeys) {
                    // add returns false when the key is already present, and the key is then
                    // removed. A copy is changed and assigned, so the state receives a new set to
                    // compare.
                    selectedKeys = selectedKeys.toMutableSet().apply { if (!add(item.key)) remove(item.key) }
                }
            }
            // A trailing gap keeps the last row from sitting against the buttons below.
            item { Spacer(Modifier.height(6.dp)) }
        }

        Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            // While nothing is checked the button is disabled and its text asks for a choice.
            // Otherwise it names the de-duplicated total, for example 1,250.
            PrimaryPlatformButton(
                text = if (selectedKeys.isEmpty()) "اختر $noun واحدة على الأقل" else "متابعة بـ ${formatSourceNumber(selectedTotal)} رقم",
                icon = Icons.AutoMirrored.Outlined.ArrowForward,
                onClick = { onContinue(selectedKeys) },
                enabled = selectedKeys.isNotEmpty()
            )
            OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(14.dp), border = BorderStroke(1.dp, TelsaRaBorder)) {
                Text("رجوع", color = TelsaRaNavy, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun SourceSelectionRow(item: SourceSelectionItem, isLabel: Boolean, selected: Boolean, onToggle: () -> Unit) {
    // The whole card toggles, and the checkbox calls the same onToggle, so a tap on either flips
    // the row exactly once.
    SoftDashboardCard(modifier = Modifier.clickable(onClick = onToggle), contentPadding = PaddingValues(horizontal = 14.dp, vertical = 11.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = selected, onCheckedChange = { onToggle() }, colors = CheckboxDefaults.colors(checkedColor = TelsaRaTealDark, uncheckedColor = TelsaRaTextSecondary, checkmarkColor = Color.White))
            Icon(if (isLabel) Icons.AutoMirrored.Outlined.Label else Icons.Outlined.Groups, contentDescription = null, modifier = Modifier.size(24.dp), tint = if (selected) TelsaRaTealDark else TelsaRaTextSecondary)
            Column(Modifier.weight(1f)) {
                Text(item.name, style = MaterialTheme.typography.bodyLarge, color = TelsaRaNavy, fontWeight = FontWeight.Bold)
                // Groups tell how many members they have and how many of them have no known number.
                if (!isLabel) {
                    Spacer(Modifier.height(2.dp))
                    // The unresolved part is added only when the count is above zero. memberCount
                    // 40 with 3 unresolved shows both figures; with 0 unresolved only the member
                    // count appears.
                    val unresolved = if (item.unresolvedCount > 0) "، ${formatSourceNumber(item.unresolvedCount)} بدون رقم معروف" else ""
                    Text("${formatSourceNumber(item.memberCount)} عضو$unresolved", style = MaterialTheme.typography.bodySmall, color = TelsaRaTextSecondary)
                }
            }
            // The pill colours follow the selection, matching the checkbox and the icon tint.
            StatusPill(
                text = "${formatSourceNumber(item.count)} رقم",
                backgroundColor = if (selected) TelsaRaTealPale else TelsaRaBackground,
                contentColor = if (selected) TelsaRaTealDark else TelsaRaTextSecondary
            )
        }
    }
}

/**
 * Locale.US gives every device the same digits and separator: 1000 becomes 1,000.
 */
private fun formatSourceNumber(value: Int): String = NumberFormat.getIntegerInstance(Locale.US).format(value)
