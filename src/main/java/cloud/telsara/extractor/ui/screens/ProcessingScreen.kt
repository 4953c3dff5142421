package cloud.telsara.extractor.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import cloud.telsara.extractor.ui.theme.TelsaRaNavy
import cloud.telsara.extractor.ui.theme.TelsaRaTealDark

/**
 * Cancelling happens only in onCancel; this screen stops no work itself. The icon has no
 * description because the text beside it labels the button.
 */
@Composable
fun ProcessingScreen(onCancel: () -> Unit) { OutlinedButton(onClick = onCancel) { Icon(Icons.Outlined.Close, contentDescription = null, tint = TelsaRaTealDark); Spacer(Modifier.size(8.dp)); Text("إلغاء العملية", color = TelsaRaNavy, fontWeight = FontWeight.Bold) } }
