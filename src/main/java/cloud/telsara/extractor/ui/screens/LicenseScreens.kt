/*
 * Builds the Compose screens for the activation flow. ActivationScreen keeps the typed code in its
 * own saved state, removes whitespace from typed or pasted text, and hands the result up through
 * onActivate. LicenseCheckingScreen and LicenseConnectionScreen keep no state: they show a
 * caller-supplied message and pass every button press straight to the caller's callbacks. The
 * caller decides which screen to show, for example the checking screen while a check runs and the
 * connection screen when it fails. LicenseScreen and FreePlanScreen are one-line variants whose
 * field value comes entirely from the caller.
 */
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
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.sp
import cloud.telsara.extractor.ui.components.TelsaRaLogo
import cloud.telsara.extractor.ui.components.PlatformIconBox
import cloud.telsara.extractor.ui.components.PlatformPageHeader
import cloud.telsara.extractor.ui.components.PrimaryPlatformButton
import cloud.telsara.extractor.ui.components.SoftDashboardCard
import cloud.telsara.extractor.ui.theme.ErrorPale
import cloud.telsara.extractor.ui.theme.ErrorSoft
import cloud.telsara.extractor.ui.theme.TelsaRaBackground
import cloud.telsara.extractor.ui.theme.TelsaRaBorder
import cloud.telsara.extractor.ui.theme.TelsaRaTealPale
import cloud.telsara.extractor.ui.theme.TelsaRaTextSecondary

/**
 * The caller owns the field value here: each keystroke goes to onCodeChange unfiltered, and
 * onPaste must read the clipboard itself. ActivationScreen does both internally instead.
 */
@Composable
fun LicenseScreen(code: String, onCodeChange: (String) -> Unit, onPaste: () -> Unit) { OutlinedTextField(value = code, onValueChange = onCodeChange, label = { Text("كود التفعيل") }, placeholder = { Text("أدخل كود التفعيل") }); TextButton(onClick = onPaste) { Icon(Icons.Outlined.ContentPaste, contentDescription = null); Spacer(Modifier.size(7.dp)); Text("لصق الكود", fontWeight = FontWeight.Bold) } }
/**
 * Each of the three outlined buttons only forwards its click to the matching callback; nothing is
 * decided here.
 */
@Composable
fun FreePlanScreen(onContinueFree: () -> Unit, onEnterAnotherCode: () -> Unit, onUseFree: () -> Unit) { OutlinedButton(onClick = onContinueFree) { Text("المتابعة بالباقة المجانية", color = TelsaRaNavy, fontWeight = FontWeight.Bold) }; OutlinedButton(onClick = onEnterAnotherCode) { Icon(Icons.Outlined.Key, contentDescription = null, tint = TelsaRaTealDark); Spacer(Modifier.size(8.dp)); Text("إدخال كود تفعيل آخر", color = TelsaRaNavy, fontWeight = FontWeight.Bold) }; OutlinedButton(onClick = onUseFree) { Text("استخدام الباقة المجانية", color = TelsaRaNavy, fontWeight = FontWeight.Bold) } }

/**
 * errorMessage is shown in a pale error box under the field when it is non-blank, and versionName
 * appears in the footer. onActivate receives the entered code, and onContinueFree is wired to the
 * outlined button under the primary one.
 */
@Composable
fun ActivationScreen(
    versionName: String,
    errorMessage: String?,
    errorCode: String?,
    onActivate: (String) -> Unit,
    onContinueFree: () -> Unit
) {
    // rememberSaveable keeps the partly typed code across configuration changes such as rotation,
    // so the user does not have to retype it. The field starts empty.
    val code = rememberSaveable { mutableStateOf("") }
    val context = LocalContext.current
    Column(
        Modifier.fillMaxSize().background(TelsaRaBackground).verticalScroll(rememberScrollState())
    ) {
        PlatformPageHeader(
            title = "هيروبوت",
            subtitle = "استخراج وتنظيم جهات الاتصال"
        )
        Column(
            Modifier.padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Column(modifier = Modifier.padding(horizontal = 2.dp, vertical = 4.dp)) {
                Text("تفعيل التطبيق", color = TelsaRaNavy, style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.height(4.dp))
                Text("أدخل كود التفعيل للمتابعة.", color = TelsaRaTextSecondary, style = MaterialTheme.typography.bodyMedium)
            }
            SoftDashboardCard {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(13.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    PlatformIconBox(Icons.Outlined.Key)
                    Column(Modifier.weight(1f)) {
                        Text("كود التفعيل", color = TelsaRaNavy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(3.dp))
                        Text("استخدم الكود الصادر من منصة هيروبوت.", color = TelsaRaTextSecondary, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall)
                    }
                }
                Spacer(Modifier.height(20.dp))
                // The text style is monospace and forced left-to-right, so a Latin code reads in
                // order even inside a right-to-left layout. The Ascii keyboard type asks the IME
                // for a plain Latin keyboard.
                OutlinedTextField(
                    value = code.value,
                    // Codes are stored without whitespace and capped at 160 characters
                    onValueChange = { value -> code.value = value.filterNot { it.isWhitespace() }.take(160) },
                    label = { Text("كود التفعيل") },
                    placeholder = { Text("XBT-XXXX-XXXX-XXXX-XXXX") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                    shape = RoundedCornerShape(14.dp),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.White,
                        unfocusedContainerColor = Color.White,
                        errorContainerColor = Color.White,
                        cursorColor = TelsaRaTealDark,
                        focusedIndicatorColor = TelsaRaTealDark,
                        unfocusedIndicatorColor = TelsaRaBorder,
                        focusedLabelColor = TelsaRaTealDark
                    ),
                    textStyle = TextStyle(
                        fontFamily = FontFamily.Monospace,
                        fontSize = 15.sp,
                        textDirection = TextDirection.Ltr
                    )
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // The paste button reads only the first item of the primary clip, and
                    // coerceToText turns non-text items into text. A missing clip becomes an empty
                    // string through the safe calls and orEmpty. The same whitespace filter and
                    // 160-character cap as typing are then applied, so " AB 12\n" becomes "AB12".
                    // A blank result leaves the field unchanged, so an empty clipboard never wipes
                    // what was typed. A non-blank paste replaces the whole field rather than
                    // inserting at the cursor.
                    TextButton(onClick = {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = clipboard.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString().orEmpty()
                        val pasted = clip.filterNot { it.isWhitespace() }.take(160)
                        if (pasted.isNotBlank()) code.value = pasted
                    }) {
                        Icon(Icons.Outlined.ContentPaste, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(7.dp))
                        Text("لصق الكود")
                    }
                }
                // Both null and whitespace-only messages hide the error box, so callers can clear
                // the error by passing either.
                if (!errorMessage.isNullOrBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(ErrorPale, RoundedCornerShape(14.dp))
                            .padding(13.dp),
                        horizontalArrangement = Arrangement.spacedBy(9.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Icon(Icons.Outlined.ErrorOutline, null, Modifier.size(20.dp), ErrorSoft)
                        Column(Modifier.weight(1f)) {
                            Text(errorMessage, color = ErrorSoft, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
                Spacer(Modifier.height(18.dp))
                // The code is copied, the field is cleared, and only then is onActivate called
                // with the copy. If activation fails and this screen is shown again, the field is
                // empty and the code must be re-entered. The button is disabled while the field is
                // blank, so onActivate is never called with an empty code from here.
                PrimaryPlatformButton(
                    text = "تفعيل",
                    icon = Icons.Rounded.ArrowBack,
                    onClick = { val entered = code.value.trim(); code.value = ""; onActivate(entered) },
                    enabled = code.value.isNotBlank()
                )
                Spacer(Modifier.height(10.dp))
                // This is a second way out that skips activation entirely, with the same 53 dp
                // height and 14 dp corners as the primary button.
                OutlinedButton(
                    onClick = onContinueFree,
                    modifier = Modifier.fillMaxWidth().height(53.dp),
                    shape = RoundedCornerShape(14.dp),
                    border = androidx.compose.foundation.BorderStroke(1.dp, TelsaRaBorder)
                ) {
                    Icon(Icons.Outlined.LockOpen, null)
                    Spacer(Modifier.width(8.dp))
                    Text("متابعة بدون تفعيل")
                }
            }
            // The footer sits outside the card and is lightened to 72% alpha.
            Text(
                "الإصدار $versionName",
                Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 24.dp),
                color = TelsaRaTextSecondary.copy(alpha = .72f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * This is a waiting screen with an indeterminate spinner, so it shows no progress value. It offers
 * no buttons; the caller must replace it once the check finishes.
 */
@Composable
fun LicenseCheckingScreen(message: String) {
    Box(Modifier.fillMaxSize().background(TelsaRaBackground).padding(20.dp), contentAlignment = Alignment.Center) {
        SoftDashboardCard(centered = true) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                TelsaRaLogo(size = 78.dp)
                Spacer(Modifier.height(20.dp))
                CircularProgressIndicator(
                    modifier = Modifier.size(30.dp),
                    color = TelsaRaTealDark, trackColor = TelsaRaTealPale, strokeWidth = 3.dp
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    message,
                    color = TelsaRaNavy,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(4.dp))
                Text("يرجى الانتظار لحظات.", color = TelsaRaTextSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Shown when verification could not complete. The caller's message is shown under a fixed heading,
 * and three callbacks offer retrying, entering a different code, or continuing without activation.
 */
@Composable
fun LicenseConnectionScreen(
    message: String,
    onRetry: () -> Unit,
    onEnterAnotherCode: () -> Unit,
    onContinueFree: () -> Unit
) {
    Box(Modifier.fillMaxSize().background(TelsaRaBackground).padding(20.dp), contentAlignment = Alignment.Center) {
        SoftDashboardCard {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                PlatformIconBox(Icons.Outlined.WifiOff, size = 68.dp, tint = TelsaRaTealDark, containerColor = TelsaRaTealPale)
                Spacer(Modifier.height(18.dp))
                Text("تعذر التحقق من التفعيل", color = TelsaRaNavy, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.height(8.dp))
                Text(message, color = TelsaRaTextSecondary, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(22.dp))
                // Retry is the primary action; the two outlined buttons below share one size and
                // border so they read as secondary.
                PrimaryPlatformButton("إعادة المحاولة", Icons.Outlined.Refresh, onClick = onRetry)
                Spacer(Modifier.height(10.dp))
                OutlinedButton(
                    onClick = onEnterAnotherCode,
                    modifier = Modifier.fillMaxWidth().height(53.dp),
                    shape = RoundedCornerShape(14.dp),
                    border = androidx.compose.foundation.BorderStroke(1.dp, TelsaRaBorder)
                ) { Icon(Icons.Outlined.Key, null); Spacer(Modifier.width(8.dp)); Text("إدخال كود آخر") }
                Spacer(Modifier.height(10.dp))
                OutlinedButton(
                    onClick = onContinueFree,
                    modifier = Modifier.fillMaxWidth().height(53.dp),
                    shape = RoundedCornerShape(14.dp),
                    border = androidx.compose.foundation.BorderStroke(1.dp, TelsaRaBorder)
                ) { Icon(Icons.Outlined.LockOpen, null); Spacer(Modifier.width(8.dp)); Text("متابعة بدون تفعيل") }
            }
        }
    }
}
