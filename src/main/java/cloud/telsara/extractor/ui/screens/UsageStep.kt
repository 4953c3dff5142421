/*
 * Lays out a single stateless row: a 26dp circular badge holding the caller's step label, with
 * free-flowing text beside it. It only arranges what it is given.
 */
package cloud.telsara.extractor.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import cloud.telsara.extractor.ui.theme.TelsaRaTealDark
import cloud.telsara.extractor.ui.theme.TelsaRaTealPale
import cloud.telsara.extractor.ui.theme.TelsaRaTextSecondary

/** One numbered line of a how-to list: the number in a pale circle, the text wrapping beside it. */
@Composable
fun UsageStep(number: String, text: String) {
    // Top alignment keeps the badge level with the first line when the text wraps onto several
    // lines, instead of centring it against the whole block.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The badge is a fixed 26dp, so the number string has to be short enough to fit; the label
        // is centred inside it.
        Box(
            modifier = Modifier.size(26.dp).background(TelsaRaTealPale, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(number, color = TelsaRaTealDark, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
        }
        // weight(1f) gives the text all the width left after the badge and the 10dp gap, so long
        // text wraps instead of pushing the badge out.
        Text(text, modifier = Modifier.weight(1f), color = TelsaRaTextSecondary, style = MaterialTheme.typography.bodyMedium)
    }
}
