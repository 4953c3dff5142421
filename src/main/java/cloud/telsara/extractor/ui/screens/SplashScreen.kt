/*
 * Draws a static, full-screen loading splash that takes no parameters and holds no state. Two
 * translucent decorative circles sit in opposite corners behind a centered column holding the
 * logo, an Arabic title, an Arabic subtitle and a spinner. All colors come from the TelsaRa theme
 * constants. The spinner keeps animating until the caller removes this screen from composition.
 */
package cloud.telsara.extractor.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import cloud.telsara.extractor.ui.components.TelsaRaLogo
import cloud.telsara.extractor.ui.theme.TelsaRaBackground
import cloud.telsara.extractor.ui.theme.TelsaRaNavy
import cloud.telsara.extractor.ui.theme.TelsaRaPrimary
import cloud.telsara.extractor.ui.theme.TelsaRaTealDark
import cloud.telsara.extractor.ui.theme.TelsaRaTealPale
import cloud.telsara.extractor.ui.theme.TelsaRaTextSecondary

@Composable
fun SplashScreen() {
    // The outer Box fills the screen and centers its children by default. Its 28dp horizontal
    // padding is applied before the children are placed, so it also insets the corner circles from
    // the screen edges.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TelsaRaBackground)
            .padding(horizontal = 28.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Modifier order matters here. Padding comes before size, so the 180dp circle starts 54dp
        // below the top. Clip comes before background, so the fill is round rather than square.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 54.dp)
                .size(180.dp)
                .clip(CircleShape)
                .background(TelsaRaTealPale.copy(alpha = 0.88f)),
        )
        // A smaller 110dp circle sits 82dp above the bottom-left corner; its 0.08 alpha keeps it
        // barely visible.
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(bottom = 82.dp)
                .size(110.dp)
                .clip(CircleShape)
                .background(TelsaRaPrimary.copy(alpha = 0.08f)),
        )
        // Box draws its children in order, so this column paints on top of both circles.
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TelsaRaLogo(size = 112.dp)
            Spacer(Modifier.size(26.dp))
            // Fixed Arabic headline, shown in bold navy.
            Text(
                text = "هيروبوت",
                style = MaterialTheme.typography.headlineLarge,
                color = TelsaRaNavy,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.size(5.dp))
            // Fixed Arabic subtitle, centered so that wrapped lines stay balanced.
            Text(
                text = "استخراج وتنظيم جهات الاتصال",
                style = MaterialTheme.typography.bodyLarge,
                color = TelsaRaTextSecondary,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.size(28.dp))
            // No progress value is passed, so the indicator is indeterminate and spins
            // continuously over a pale teal track.
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = TelsaRaTealDark,
                strokeWidth = 3.dp,
                trackColor = TelsaRaTealPale,
            )
        }
    }
}
