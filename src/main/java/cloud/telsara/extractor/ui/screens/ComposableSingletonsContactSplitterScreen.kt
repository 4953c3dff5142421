/*
 * Holds three fixed pieces of screen content as top-level composable lambdas, each typed
 * `@Composable () -> Unit`, so a caller invokes them inside its own card or container. They take
 * no parameters and share no state, so they can be placed in any order or reused. Colors come from
 * the app's theme constants, and text styles are read from the enclosing `MaterialTheme`. The
 * usage lambda emits its title, spacer and steps without a layout of its own, so the caller's
 * container decides how they stack.
 */
package cloud.telsara.extractor.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CallSplit
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import cloud.telsara.extractor.ui.components.PlatformIconBox
import cloud.telsara.extractor.ui.theme.TelsaRaNavy
import cloud.telsara.extractor.ui.theme.TelsaRaPrimaryDark
import cloud.telsara.extractor.ui.theme.TelsaRaTextSecondary

// Header card content: icon with the tool title and a short description.
internal val splitterHeaderContent: @Composable () -> Unit = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Leading item of the row; the row's 12.dp `spacedBy` gap separates it from the
                // text column, and `CenterVertically` centers it against the column's combined
                // height.
                PlatformIconBox(Icons.Outlined.CallSplit)
                // `weight(1f)` gives the column all the width left after the icon and the gap, so
                // a long description wraps rather than pushing the icon aside. `Top` and `Start`
                // are the `Column` defaults, so these two arguments change nothing.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The explicit `fontWeight` overrides the weight in `titleLarge`, while the
                    // style's size and line height still apply.
                    Text(text = "\u0623\u062f\u0627\u0629 \u062a\u0642\u0633\u064a\u0645 \u0645\u0644\u0641\u0627\u062a VCF", color = TelsaRaNavy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    // Fixed 4.dp gap between the title and the description below it.
                    Spacer(modifier = Modifier.height(4.dp))
                    // Uses the secondary text color and the smaller `bodyMedium` style, so the
                    // description reads as subordinate to the title. It wraps within the weighted
                    // column's width.
                    Text(
                        text = "\u0627\u0631\u0641\u0639 \u0645\u0644\u0641 \u062c\u0647\u0627\u062a \u0627\u0644\u0627\u062a\u0635\u0627\u0644\u060c \u0627\u062e\u062a\u0631 \u062d\u062c\u0645 \u0643\u0644 \u062c\u0632\u0621\u060c \u062b\u0645 \u062d\u0645\u0651\u0644 \u0627\u0644\u0645\u0644\u0641\u0627\u062a \u0627\u0644\u0645\u0642\u0633\u0645\u0629 \u062f\u0627\u062e\u0644 \u0645\u0644\u0641 ZIP.",
                        color = TelsaRaTextSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }

// Usage card content: a title followed by the numbered steps.
internal val splitterUsageContent: @Composable () -> Unit = {
            Text(text = "\u0637\u0631\u064a\u0642\u0629 \u0627\u0644\u0627\u0633\u062a\u062e\u062f\u0627\u0645", color = TelsaRaNavy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(12.dp))
            UsageStep("1", "\u0635\u062f\u0651\u0631 \u062c\u0647\u0627\u062a \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0645\u0646 \u0647\u064a\u0631\u0648\u0628\u0648\u062a \u0628\u0635\u064a\u063a\u0629 VCF.")
            UsageStep("2", "\u0627\u0641\u062a\u062d \u0623\u062f\u0627\u0629 \u0627\u0644\u062a\u0642\u0633\u064a\u0645 \u0648\u0627\u0631\u0641\u0639 \u0645\u0644\u0641 VCF.")
            UsageStep("3", "\u0627\u062e\u062a\u0631 3,000 \u0644\u0644\u0627\u0633\u062a\u064a\u0631\u0627\u062f \u0627\u0644\u064a\u062f\u0648\u064a\u060c \u0623\u0648 25,000 \u0644\u062a\u0646\u0638\u064a\u0645 \u0627\u0644\u0645\u0644\u0641\u0627\u062a \u0628\u062d\u0633\u0628 \u0633\u0639\u0629 \u0627\u0644\u062d\u0633\u0627\u0628.")
            UsageStep("4", "\u062d\u0645\u0651\u0644 \u0645\u0644\u0641 ZIP\u060c \u062b\u0645 \u0627\u0633\u062a\u062e\u062f\u0645 \u0627\u0644\u0645\u0644\u0641\u0627\u062a \u0627\u0644\u0646\u0627\u062a\u062c\u0629 \u062d\u0633\u0628 \u0627\u0644\u062d\u0627\u062c\u0629.")
        }

// Info note content: an info icon beside the explanatory text.
internal val splitterNoteContent: @Composable () -> Unit = {
            Row(
                modifier = Modifier.padding(15.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A null `contentDescription` marks the icon as decorative, so accessibility
                // services skip it. The row's `Top` alignment keeps it level with the first line
                // of a multi-line note.
                Icon(imageVector = Icons.Outlined.Info, contentDescription = null, modifier = Modifier.size(22.dp), tint = TelsaRaPrimaryDark)
                // `weight(1f)` lets the note take the width left after the 22.dp icon and the
                // 10.dp gap, so the long text wraps onto further lines instead of overflowing the
                // row.
                Text(
                    text = "\u0627\u0644\u0623\u062f\u0627\u0629 \u0644\u0627 \u062a\u063a\u064a\u0651\u0631 \u0623\u0633\u0645\u0627\u0621 \u062c\u0647\u0627\u062a \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0623\u0648 \u0623\u0631\u0642\u0627\u0645\u0647\u0627\u061b \u0648\u0638\u064a\u0641\u062a\u0647\u0627 \u062a\u0642\u0633\u064a\u0645 \u0627\u0644\u0645\u0644\u0641 \u0644\u062a\u0633\u0647\u064a\u0644 \u062a\u0646\u0638\u064a\u0645\u0647 \u0648\u0627\u0633\u062a\u064a\u0631\u0627\u062f\u0647 \u0639\u0644\u0649 \u0623\u0643\u062b\u0631 \u0645\u0646 \u062f\u0641\u0639\u0629 \u0623\u0648 \u0623\u0643\u062b\u0631 \u0645\u0646 \u062d\u0633\u0627\u0628.",
                    modifier = Modifier.weight(1f),
                    color = TelsaRaTextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
