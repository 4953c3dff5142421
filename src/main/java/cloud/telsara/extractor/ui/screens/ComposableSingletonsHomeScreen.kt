/*
 * Holds the fixed composable lambdas for the home screen: the new-process confirmation dialog's
 * title, text and buttons, the tutorial button, the key field label, and the paste and clear
 * buttons. Each lambda is created once when the object initializes, so every caller passes the
 * same instance. The RowScope lambdas fill button content slots, and the plain ones fill title,
 * text and label slots.
 */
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

/**
 * The white tutorial content pairs with YouTubeMark's inverted colors, so the mark keeps its
 * contrast on the same background as the label.
 */
object ComposableSingletonsHomeScreen {
    /**
     * The RowScope receiver lets this text serve as button content laid out horizontally.
     */
    internal val newProcessConfirmButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "بدء عملية جديدة", fontWeight = FontWeight.Bold)
    }

    /**
     * The cancel label sets no color, so it takes whatever content color its button provides.
     */
    internal val newProcessCancelButtonContent: @Composable RowScope.() -> Unit = { Text(text = "إلغاء") }

    internal val newProcessDialogTitle: @Composable () -> Unit = { Text(text = "بدء عملية جديدة؟") }

    /**
     * The dialog text warns that the current extraction and its saved results will be replaced.
     */
    internal val newProcessDialogText: @Composable () -> Unit = {
        Text(text = "سيتم استبدال عملية الاستخراج الحالية ونتائجها المحفوظة.")
    }

    /**
     * Secondary color and normal weight make this trigger quieter than the bold confirm label in
     * the dialog it opens.
     */
    internal val newProcessButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "بدء عملية جديدة", color = TelsaRaTextSecondary)
    }

    /**
     * Icons pass null as their description because the text next to them already names the action,
     * so screen readers do not announce it twice.
     */
    internal val watchTutorialButtonContent: @Composable RowScope.() -> Unit = {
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

    /**
     * Used as the key field's label slot.
     */
    internal val keyFieldLabel: @Composable () -> Unit = { Text(text = "أدخل المفتاح") }

    internal val pasteKeyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.ContentPaste, null)
        Spacer(Modifier.size(7.dp))
        Text("لصق المفتاح", fontWeight = FontWeight.Medium)
    }

    /**
     * Icon and text share ErrorSoft so the clear action reads as destructive.
     */
    internal val clearKeyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.DeleteOutline, null, tint = ErrorSoft)
        Spacer(Modifier.size(6.dp))
        Text("مسح", color = ErrorSoft, fontWeight = FontWeight.Medium)
    }
}
