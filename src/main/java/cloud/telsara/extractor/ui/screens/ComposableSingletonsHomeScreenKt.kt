package cloud.telsara.extractor.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import cloud.telsara.extractor.ui.components.YouTubeMark
import cloud.telsara.extractor.ui.theme.ErrorSoft
import cloud.telsara.extractor.ui.theme.TelsaRaTextSecondary

@Suppress("ClassName", "ktlint:standard:class-naming")
object ComposableSingletonsHomeScreenKt {
    /**
     * The RowScope receiver lets this text serve as button content laid out horizontally.
     */
    internal var lambda1185620125: @Composable RowScope.() -> Unit = {
        Text(text = "بدء عملية جديدة", fontWeight = FontWeight.Bold)
    }

    internal var lambda1055755547: @Composable RowScope.() -> Unit = { Text(text = "إلغاء") }

    internal var lambda1048948778: @Composable () -> Unit = { Text(text = "بدء عملية جديدة؟") }

    internal var lambda1033602581: @Composable () -> Unit = {
        Text(text = "سيتم استبدال عملية الاستخراج الحالية ونتائجها المحفوظة.")
    }

    internal var lambda961437463: @Composable RowScope.() -> Unit = {
        Text(text = "بدء عملية جديدة", color = TelsaRaTextSecondary)
    }

    /**
     * Icons pass null as their description because the text next to them already names the action,
     * so screen readers do not announce it twice.
     */
    internal var lambda1409888883: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.PlayCircle, null, tint = Color.White)
        Spacer(Modifier.size(8.dp))
        Text(
            "مشاهدة الشرح",
            color = Color.White,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.size(10.dp))
        YouTubeMark(Modifier, true)
    }

    internal var lambda1858384754: @Composable () -> Unit = { Text(text = "أدخل المفتاح") }

    internal var lambda348099708: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.ContentPaste, null)
        Spacer(Modifier.size(7.dp))
        Text("لصق المفتاح", fontWeight = FontWeight.Medium)
    }

    /**
     * Icon and text share ErrorSoft so the clear action reads as destructive.
     */
    internal var lambda1174195201: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.DeleteOutline, null, tint = ErrorSoft)
        Spacer(Modifier.size(6.dp))
        Text("مسح", color = ErrorSoft, fontWeight = FontWeight.Medium)
    }
}
