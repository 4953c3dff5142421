/*
 * Shows a full-screen error page that puts a caller-supplied message inside a card, under a shared
 * header and page title. The header's back icon and the card's refresh-icon button both call the
 * same onBack callback, so leaving the screen is the only action it offers.
 */
package cloud.telsara.extractor.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cloud.telsara.extractor.ui.components.TelsaRaTopHeader
import cloud.telsara.extractor.ui.components.PlatformIconBox
import cloud.telsara.extractor.ui.components.PlatformPageTitle
import cloud.telsara.extractor.ui.components.PrimaryPlatformButton
import cloud.telsara.extractor.ui.components.SoftDashboardCard
import cloud.telsara.extractor.ui.theme.ErrorPale
import cloud.telsara.extractor.ui.theme.ErrorSoft
import cloud.telsara.extractor.ui.theme.TelsaRaBackground
import cloud.telsara.extractor.ui.theme.TelsaRaNavy
import cloud.telsara.extractor.ui.theme.TelsaRaTextSecondary

@Composable fun ErrorScreen(message: String, onBack: () -> Unit) {
    // The column scrolls vertically so that the button stays reachable when the message is long or
    // the display is short. rememberScrollState keeps the scroll position across recompositions.
    Column(Modifier.fillMaxSize().background(TelsaRaBackground)
        .verticalScroll(rememberScrollState())) {
        TelsaRaTopHeader(Icons.Rounded.ArrowBack, "العودة", onBack)
        PlatformPageTitle("تعذر إكمال العملية", "تحقق من البيانات وحاول مرة أخرى")
        Column(Modifier.padding(horizontal = 18.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            SoftDashboardCard {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    PlatformIconBox(Icons.Outlined.ErrorOutline, size = 68.dp, containerColor = ErrorSoft, tint = ErrorPale)
                    Spacer(Modifier.height(17.dp))
                    Text("لم نتمكن من إكمال العملية", color = TelsaRaNavy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.height(8.dp))
                    // The message appears as given, with no truncation or line limit. An empty
                    // string leaves only the 8dp and 20dp spacers between the heading and the
                    // button.
                    Text(message, color = TelsaRaTextSecondary, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(20.dp))
                    PrimaryPlatformButton("المحاولة مجدداً", Icons.Outlined.Refresh, onBack)
                }
            }
            // The enclosing spacedBy(14.dp) also inserts 14dp before this spacer, so the space
            // under the card is 14 + 24 = 38dp.
            Spacer(Modifier.height(24.dp))
        }
    }
}
