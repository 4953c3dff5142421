/*
 * Stateless composables that supply fixed Arabic labels and a loading placeholder for a Google
 * contacts screen. The RowScope extensions can only be called inside a Row-scoped content lambda,
 * such as a button's content slot, where their icon, spacer and text line up horizontally. The
 * others need no receiver and can go in any composable. None of them reads or holds state, so the
 * caller decides when each one appears.
 */
package cloud.telsara.extractor.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cloud.telsara.extractor.ui.theme.ErrorSoft
import cloud.telsara.extractor.ui.theme.TelsaRaNavy
import cloud.telsara.extractor.ui.theme.TelsaRaTealDark

@Composable
internal fun SaveContactsToGoogleLabel() {
    Text("حفظ جهات الاتصال في Google")
}

@Composable
internal fun RowScope.SaveNowButtonLabel() {
    Text("حفظ الآن", fontWeight = FontWeight.Bold)
}

@Composable
internal fun RowScope.CancelButtonLabel() {
    Text("إلغاء")
}

@Composable
internal fun RowScope.UpdateGoogleContactsButtonLabel() {
    // A null contentDescription lets accessibility services skip the decorative icon and announce
    // only the text that follows.
    Icon(Icons.Outlined.Refresh, contentDescription = null, tint = TelsaRaTealDark)
    // Size sets both dimensions to 8dp, but inside the Row it acts as the horizontal gap between
    // the icon and the label.
    Spacer(Modifier.size(8.dp))
    Text("تحديث جهات Google", color = TelsaRaNavy, fontWeight = FontWeight.Bold)
}

@Composable
internal fun ReadingGoogleContactsPlaceholder() {
    // Filling the parent's width with CenterHorizontally centres the spinner and message across
    // the whole available width.
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(32.dp),
            color = TelsaRaTealDark,
            strokeWidth = 3.dp,
        )
        // Adds vertical space between the progress indicator and the message.
        Spacer(Modifier.height(14.dp))
        Text(
            "جاري قراءة جهات اتصال Google والمقارنة...",
            color = TelsaRaNavy,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
internal fun RowScope.UpdateComparisonButtonLabel() {
    Icon(Icons.Outlined.Refresh, contentDescription = null, tint = TelsaRaTealDark)
    Spacer(Modifier.size(8.dp))
    Text("تحديث المقارنة", color = TelsaRaNavy, fontWeight = FontWeight.Bold)
}

@Composable
internal fun RowScope.DisconnectGoogleButtonLabel() {
    // ErrorSoft tints both the icon and the text, setting this action apart from the teal-and-navy
    // refresh labels.
    Icon(Icons.Outlined.LinkOff, contentDescription = null, tint = ErrorSoft)
    Spacer(Modifier.size(8.dp))
    Text("فصل / تغيير حساب Google", color = ErrorSoft, fontWeight = FontWeight.Bold)
}
