/*
 * Defines fixed Compose lambdas for a search field's leading icon and for select-all and
 * deselect-all text buttons. The two button labels use the same typography and differ in text and
 * colour.
 */
package cloud.telsara.extractor.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cloud.telsara.extractor.ui.theme.TelsaRaPrimaryDark
import cloud.telsara.extractor.ui.theme.TelsaRaTextSecondary

/**
 * A null contentDescription makes screen readers skip the icon.
 */
internal val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Search, contentDescription = null)
}

internal val selectAllButtonContent: @Composable RowScope.() -> Unit = {
    Text("تحديد الكل", color = TelsaRaPrimaryDark, style = MaterialTheme.typography.labelMedium)
}

/**
 * Shares labelMedium with select-all, so the two labels match in size and only colour and text
 * differ.
 */
internal val deselectAllButtonContent: @Composable RowScope.() -> Unit = {
    Text("إلغاء التحديد", color = TelsaRaTextSecondary, style = MaterialTheme.typography.labelMedium)
}
