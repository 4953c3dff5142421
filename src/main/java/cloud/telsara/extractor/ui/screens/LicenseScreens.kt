package cloud.telsara.extractor.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import cloud.telsara.extractor.ui.theme.TelsaRaNavy
import cloud.telsara.extractor.ui.theme.TelsaRaTealDark

/**
 * Stateless: the field shows only `code`, so the caller must pass onCodeChange's value back or
 * typing changes nothing. The paste button reads no clipboard itself; onPaste has to update
 * `code`.
 */
@Composable
fun LicenseScreen(code: String, onCodeChange: (String) -> Unit, onPaste: () -> Unit) { OutlinedTextField(value = code, onValueChange = onCodeChange, label = { Text("كود التفعيل") }, placeholder = { Text("أدخل كود التفعيل") }); TextButton(onClick = onPaste) { Icon(Icons.Outlined.ContentPaste, contentDescription = null); Spacer(Modifier.size(7.dp)); Text("لصق الكود", fontWeight = FontWeight.Bold) } }
/**
 * Emits three sibling buttons with no container, so the caller's layout decides their arrangement;
 * each button only invokes its callback.
 */
@Composable
fun FreePlanScreen(onContinueFree: () -> Unit, onEnterAnotherCode: () -> Unit, onUseFree: () -> Unit) { OutlinedButton(onClick = onContinueFree) { Text("المتابعة بالباقة المجانية", color = TelsaRaNavy, fontWeight = FontWeight.Bold) }; OutlinedButton(onClick = onEnterAnotherCode) { Icon(Icons.Outlined.Key, contentDescription = null, tint = TelsaRaTealDark); Spacer(Modifier.size(8.dp)); Text("إدخال كود تفعيل آخر", color = TelsaRaNavy, fontWeight = FontWeight.Bold) }; OutlinedButton(onClick = onUseFree) { Text("استخدام الباقة المجانية", color = TelsaRaNavy, fontWeight = FontWeight.Bold) } }
