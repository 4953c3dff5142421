/*
 * Shows extraction progress from one ExtractionProgress snapshot: the current stage label, a
 * percentage with a bar, and a checklist of all stages. The caller supplies a new snapshot on each
 * update, and recomposition redraws everything from it; the screen holds no state of its own. The
 * checklist comes from ExtractionStage's declaration order, so a stage's position in the enum
 * decides whether it shows as done, active or pending. Both the header arrow and the cancel button
 * call the same onCancel.
 */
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
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import cloud.telsara.extractor.processing.ExtractionProgress
import cloud.telsara.extractor.processing.ExtractionStage
import cloud.telsara.extractor.ui.components.TelsaRaTopHeader
import cloud.telsara.extractor.ui.components.PlatformPageTitle
import cloud.telsara.extractor.ui.components.PlatformSectionTitle
import cloud.telsara.extractor.ui.components.SoftDashboardCard
import cloud.telsara.extractor.ui.components.SoftProgressBar
import cloud.telsara.extractor.ui.theme.TelsaRaBackground
import cloud.telsara.extractor.ui.theme.TelsaRaBorder
import cloud.telsara.extractor.ui.theme.TelsaRaSurfaceSoft
import cloud.telsara.extractor.ui.theme.TelsaRaTealPale
import cloud.telsara.extractor.ui.theme.TelsaRaTextSecondary
import cloud.telsara.extractor.ui.theme.Success

/**
 * This minimal overload shows only a cancel button with no progress. Kotlin picks it or the full
 * version by the arguments passed.
 */
@Composable
fun ProcessingScreen(onCancel: () -> Unit) { OutlinedButton(onClick = onCancel) { Icon(Icons.Outlined.Close, contentDescription = null, tint = TelsaRaTealDark); Spacer(Modifier.size(8.dp)); Text("إلغاء العملية", color = TelsaRaNavy, fontWeight = FontWeight.Bold) } }

/**
 * Scrolling keeps the checklist and cancel button reachable when there are many stages or the
 * screen is short.
 */
@Composable
fun ProcessingScreen(progress: ExtractionProgress, onCancel: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().background(TelsaRaBackground).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The back arrow is a cancel, not plain navigation: it calls onCancel like the button at
        // the bottom.
        TelsaRaTopHeader(
            icon = Icons.Rounded.ArrowBack,
            contentDescription = "إلغاء والعودة",
            onAction = onCancel,
        )
        PlatformPageTitle(
            title = "جاري المعالجة",
            subtitle = "يرجى إبقاء التطبيق مفتوحاً حتى اكتمال العملية",
        )
        Column(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            SoftDashboardCard {
                PlatformSectionTitle(
                    icon = Icons.Outlined.HourglassTop,
                    title = "جاري معالجة الملف",
                    subtitle = "يتم تنفيذ مراحل الاستخراج بالتتابع",
                )
                Spacer(Modifier.height(22.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(progress.stage.label, color = TelsaRaNavy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                    Text("${progress.percent}%", color = TelsaRaTealDark, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(10.dp))
                // SoftProgressBar takes a fraction, so the 0 to 100 percent is divided by 100f,
                // and the float divisor avoids integer division; 45 becomes 0.45.
                SoftProgressBar(progress.percent / 100f)
                Spacer(Modifier.height(22.dp))
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(TelsaRaSurfaceSoft, RoundedCornerShape(16.dp))
                        .padding(15.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Each stage is compared with the current one by enum ordinal. Earlier stages
                    // are complete, the current one is active while percent is under 100, and
                    // later ones are pending. With stages A, B and C, current B at 40%, A shows a
                    // check, B a spinner and C a dot. At 100% every stage counts as complete and
                    // none is active, so the list shows all checks even if the snapshot's stage is
                    // not the last.
                    ExtractionStage.entries.forEach { stage ->
                        StageRow(
                            label = stage.label,
                            complete = stage.ordinal < progress.stage.ordinal || progress.percent == 100,
                            active = stage == progress.stage && progress.percent < 100,
                        )
                    }
                }
                Spacer(Modifier.height(20.dp))
                OutlinedButton(
                    onClick = onCancel,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(1.dp, TelsaRaBorder),
                ) { Text("إلغاء") }
            }
            Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * complete and active come from the caller's ordinal comparison. The caller never sets both at
 * once, and if it did, complete would win because it is tested first in both when blocks.
 */
@Composable
private fun StageRow(label: String, complete: Boolean, active: Boolean) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .background(
                    when {
                        complete -> Success.copy(alpha = 0.13f)
                        active -> TelsaRaTealPale
                        else -> Color.White
                    },
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Only the active row gets a small spinner, while the page-level bar shows the exact
            // percentage; pending rows get a faint dot.
            when {
                complete -> Icon(Icons.Outlined.Check, contentDescription = null, modifier = Modifier.size(18.dp), tint = Success)
                active -> CircularProgressIndicator(modifier = Modifier.size(17.dp), color = TelsaRaTealDark, trackColor = TelsaRaTealPale, strokeWidth = 2.dp)
                else -> Box(modifier = Modifier.size(7.dp).background(TelsaRaTextSecondary.copy(alpha = 0.28f), CircleShape))
            }
        }
        // Pending rows use the secondary color, done and active rows use navy, and only the active
        // row is bold.
        Text(
            text = label,
            color = if (active || complete) TelsaRaNavy else TelsaRaTextSecondary,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
