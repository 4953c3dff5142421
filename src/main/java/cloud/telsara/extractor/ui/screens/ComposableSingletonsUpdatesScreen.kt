/*
 * Holds three composable lambdas for the updates screen as values of one object, so each is built
 * once when the object initializes and the same instance is returned on every read. The first two
 * have the plain composable type, while the third has a RowScope receiver, so it can only be
 * invoked from a Row-based content slot such as a button's. None of them take parameters or hold
 * state; they share only theme colours and spacing, so callers may use them in any order.
 */
package cloud.telsara.extractor.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import cloud.telsara.extractor.ui.components.PlatformSectionTitle
import cloud.telsara.extractor.ui.components.StatusPill
import cloud.telsara.extractor.ui.theme.TelsaRaNavy
import cloud.telsara.extractor.ui.theme.TelsaRaTealDark
import cloud.telsara.extractor.ui.theme.TelsaRaTealPale
import cloud.telsara.extractor.ui.theme.Success
import cloud.telsara.extractor.ui.theme.SuccessPale

/**
 * Because the lambdas read no inputs, a single shared instance of each gives the same UI wherever
 * it is placed, and internal visibility keeps them inside this module.
 */
internal object ComposableSingletonsUpdatesScreen {
    // Spinner shown while checking for an update
    internal val checkingContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // No progress value is passed, so the indicator is indeterminate; the pale track
            // colour is drawn behind the moving dark teal arc.
            CircularProgressIndicator(
                modifier = Modifier.size(30.dp),
                color = TelsaRaTealDark,
                strokeWidth = 3.dp,
                trackColor = TelsaRaTealPale
            )
            // This 14dp gap matches the spacing above the status pill in upToDateContent, keeping
            // both states aligned alike.
            Spacer(Modifier.height(14.dp))
            // The label is an inline Unicode-escaped literal, so changing its wording means
            // editing this string; its bold navy style matches the retry button label.
            Text(
                "\u062c\u0627\u0631\u064a \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0648\u062c\u0648\u062f \u062a\u062d\u062f\u064a\u062b...",
                color = TelsaRaNavy,
                fontWeight = FontWeight.Bold
            )
        }
    }

    // Shown when the installed version is the latest one
    internal val upToDateContent: @Composable () -> Unit = {
        PlatformSectionTitle(
            Icons.Outlined.CheckCircle,
            "\u0623\u0646\u062a \u062a\u0633\u062a\u062e\u062f\u0645 \u0623\u062d\u062f\u062b \u0625\u0635\u062f\u0627\u0631",
            "\u0644\u0627 \u064a\u0648\u062c\u062f \u062a\u062d\u062f\u064a\u062b \u062c\u062f\u064a\u062f \u0645\u062a\u0627\u062d \u062d\u0627\u0644\u064a\u0627\u064b"
        )
        Spacer(Modifier.height(14.dp))
        StatusPill("\u0645\u062d\u062f\u0651\u062b \u2713", Modifier, SuccessPale, Success)
    }

    // Content of the "check again" outlined button
    internal val retryButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Refresh, contentDescription = null, tint = TelsaRaTealDark)
        Spacer(Modifier.size(8.dp))
        Text(
            "\u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0631\u0629 \u0623\u062e\u0631\u0649",
            color = TelsaRaNavy,
            fontWeight = FontWeight.Bold
        )
    }
}
