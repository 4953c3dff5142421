/*
 * Renders a tutorial list screen that shows a placeholder card when the list is empty, and
 * otherwise shows tutorials bucketed by category with a refresh button at the end. The screen
 * holds no state of its own. The caller supplies the tutorial list and the refreshing flag, and it
 * receives back, open-tutorial and refresh requests through the lambdas. Each tutorial is drawn by
 * the private TutorialCard, which makes the whole card one click target that forwards its tutorial
 * to onOpenTutorial.
 */
package cloud.telsara.extractor.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cloud.telsara.extractor.mobile.MobileTutorial
import cloud.telsara.extractor.ui.components.TelsaRaTopHeader
import cloud.telsara.extractor.ui.components.PlatformPageTitle
import cloud.telsara.extractor.ui.components.SoftDashboardCard
import cloud.telsara.extractor.ui.components.YouTubeMark
import cloud.telsara.extractor.ui.theme.TelsaRaBackground
import cloud.telsara.extractor.ui.theme.TelsaRaNavy
import cloud.telsara.extractor.ui.theme.TelsaRaTextSecondary
import cloud.telsara.extractor.ui.theme.TelsaRaVideoRed
import cloud.telsara.extractor.ui.theme.TelsaRaVideoRedSoft

/**
 * Both refresh buttons are disabled while refreshing is true, so they become tappable again only
 * after the caller recomposes with refreshing set back to false.
 */
@Composable
fun TutorialsScreen(
    tutorials: List<MobileTutorial>,
    refreshing: Boolean,
    onRefresh: () -> Unit,
    onOpenTutorial: (MobileTutorial) -> Unit,
    onBack: () -> Unit
) {
    Column(Modifier.fillMaxSize().background(TelsaRaBackground)) {
        TelsaRaTopHeader(Icons.Rounded.ArrowBack, "العودة", onBack)
        // Because navigationBarsPadding comes after verticalScroll, the inset is applied to the
        // scrolled content, so the last items can still scroll clear of the navigation bar.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
        ) {
            PlatformPageTitle("الشروحات", "شروحات مختصرة تساعدك على استخدام هيروبوت بسهولة")
            Column(
                Modifier.padding(horizontal = 18.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // In the empty state, this card's button is the only control on the screen besides
                // back, so a refresh is the only way to load content.
                if (tutorials.isEmpty()) {
                    SoftDashboardCard {
                        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(Icons.Outlined.PlayCircle, null, Modifier.size(42.dp), TelsaRaVideoRed)
                            Spacer(Modifier.height(12.dp))
                            Text("لا توجد شروحات منشورة حالياً", color = TelsaRaNavy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                            Spacer(Modifier.height(6.dp))
                            Text("ستظهر هنا الفيديوهات فور إضافتها من هيروبوت.", color = TelsaRaTextSecondary, style = MaterialTheme.typography.bodyMedium)
                            Spacer(Modifier.height(16.dp))
                            // Disabling the button while refreshing blocks repeated onRefresh
                            // calls, and the label switches to the in-progress text at the same
                            // time.
                            OutlinedButton(onClick = onRefresh, enabled = !refreshing) {
                                Icon(Icons.Outlined.Refresh, null)
                                Spacer(Modifier.size(7.dp))
                                Text(if (refreshing) "جاري التحديث..." else "تحديث")
                            }
                        }
                    }
                } else {
                    // groupBy keeps keys in the order each category first appears, so tutorials
                    // that share a category are pulled together even when they are not adjacent. A
                    // null category and an empty category both become the same key. For example,
                    // [A(X), B(null), C(X)] gives X to [A, C] and then "" to [B].
                    val grouped = tutorials.groupBy { it.category.orEmpty() }
                    grouped.forEach { (category, items) ->
                        if (category.isNotBlank()) {
                            Text(category, modifier = Modifier.padding(top = 4.dp, bottom = 2.dp), color = TelsaRaNavy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        }
                        // Each lambda captures its own tutorial, so a tap reports exactly the card
                        // that was pressed.
                        items.forEach { tutorial -> TutorialCard(tutorial = tutorial) { onOpenTutorial(tutorial) } }
                    }
                    // This button sits after all the groups, so reaching it means scrolling past
                    // the whole list.
                    OutlinedButton(onClick = onRefresh, modifier = Modifier.fillMaxWidth(), enabled = !refreshing) {
                        Icon(Icons.Outlined.Refresh, null)
                        Spacer(Modifier.size(7.dp))
                        Text(if (refreshing) "جاري التحديث..." else "تحديث الشروحات")
                    }
                }
            }
            Spacer(Modifier.height(22.dp))
        }
    }
}

/**
 * The clickable modifier is set on the whole card, so a tap anywhere on it, including the watch
 * row below, calls onClick.
 */
@Composable
private fun TutorialCard(tutorial: MobileTutorial, onClick: () -> Unit) {
    SoftDashboardCard(modifier = Modifier.clickable(onClick = onClick)) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(48.dp).background(TelsaRaVideoRedSoft, RoundedCornerShape(14.dp)),
                    contentAlignment = Alignment.Center
                ) { YouTubeMark() }
                // The weight(1f) makes the title column take the width left after the 48dp icon
                // box, so long titles wrap instead of pushing the row wider.
                Column(Modifier.weight(1f)) {
                    Text(tutorial.title, color = TelsaRaNavy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                }
            }
            // The isNullOrBlank contract lets the compiler treat description as non-null inside
            // the block, and it also hides descriptions that are only whitespace.
            if (!tutorial.description.isNullOrBlank()) {
                Text(tutorial.description, color = TelsaRaTextSecondary, style = MaterialTheme.typography.bodyMedium)
            }
            // This row has no click handler of its own, so a press on it is handled by the card's
            // clickable.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(TelsaRaVideoRedSoft, RoundedCornerShape(12.dp))
                    .padding(horizontal = 14.dp, vertical = 11.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                YouTubeMark()
                Spacer(Modifier.size(9.dp))
                Text("مشاهدة الشرح", color = TelsaRaVideoRed, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}
