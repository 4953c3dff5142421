/*
 * Provides two fixed RowScope lambdas for an activation-code button. Each lays out a key icon, an
 * 8 dp gap and a bold navy label in row order. They differ only in label wording, so either can be
 * passed where a button's row content is expected.
 */
package cloud.telsara.extractor.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import cloud.telsara.extractor.ui.theme.TelsaRaNavy
import cloud.telsara.extractor.ui.theme.TelsaRaPrimaryDark

internal val haveActivationCodeButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Key, contentDescription = null, tint = TelsaRaPrimaryDark)
    Spacer(Modifier.size(8.dp))
    Text("لدي كود تفعيل", color = TelsaRaNavy, fontWeight = FontWeight.Bold)
}

/**
 * Repeats the layout above, changing only the label wording. Editing one layout does not update
 * the other.
 */
internal val haveTheActivationCodeButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Key, contentDescription = null, tint = TelsaRaPrimaryDark)
    Spacer(Modifier.size(8.dp))
    Text("لدي كود التفعيل", color = TelsaRaNavy, fontWeight = FontWeight.Bold)
}
