/*
 * Holds fixed Compose lambdas for a confirmation dialog. The dialog asks whether to start a new
 * process and warns that the current extraction and its saved results will be replaced.
 */
package cloud.telsara.extractor.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal val newProcessDialogTitle: @Composable () -> Unit = {
    Text("بدء عملية جديدة؟")
}

internal val newProcessDialogText: @Composable () -> Unit = {
    Text("سيتم استبدال عملية الاستخراج الحالية ونتائجها المحفوظة.")
}

/**
 * The RowScope receiver lets this lambda be passed directly as a Material 3 button's row content.
 */
internal val newProcessConfirmButtonContent: @Composable RowScope.() -> Unit = {
    Text("بدء عملية جديدة", fontWeight = FontWeight.Bold)
}

internal val newProcessCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text("إلغاء")
}
