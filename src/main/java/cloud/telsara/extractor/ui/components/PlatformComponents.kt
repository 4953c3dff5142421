/*
 * Shared Compose building blocks that screens assemble: two headers, a page title, an
 * icon-and-text section row, an icon tile, a primary button, a card, a progress bar, a status pill
 * and a drawn play mark. Each one is stateless. Data arrives as parameters, and clicks go back to
 * the caller through lambdas. Colors come from the theme palette constants, so a palette change
 * restyles every screen at once. PlatformSectionTitle builds on PlatformIconBox, and both headers
 * add their own status-bar inset.
 */
package cloud.telsara.extractor.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import cloud.telsara.extractor.ui.theme.TelsaRaBorder
import cloud.telsara.extractor.ui.theme.TelsaRaNavy
import cloud.telsara.extractor.ui.theme.TelsaRaPrimary
import cloud.telsara.extractor.ui.theme.TelsaRaPrimaryDark
import cloud.telsara.extractor.ui.theme.TelsaRaPrimaryMist
import cloud.telsara.extractor.ui.theme.TelsaRaTealDark
import cloud.telsara.extractor.ui.theme.TelsaRaTealPale
import cloud.telsara.extractor.ui.theme.TelsaRaTextSecondary
import cloud.telsara.extractor.ui.theme.TelsaRaVideoRed

/**
 * The activity draws edge to edge, so the header pads itself below the status bar. The action
 * sits at the start (the right in Arabic) and the brand logo at the end.
 */
@Composable
fun TelsaRaTopHeader(icon: ImageVector, contentDescription: String, onAction: () -> Unit) {
    // The background comes before statusBarsPadding, so the white fills the area behind the status
    // bar, and the 14/8dp padding then applies below it. SpaceBetween pushes the action and the
    // logo to opposite edges, whatever the width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .statusBarsPadding()
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This is a 44dp square whose 1dp outline is drawn with 14dp rounded corners.
        IconButton(
            onClick = onAction,
            modifier = Modifier
                .size(44.dp)
                .border(1.dp, TelsaRaBorder, RoundedCornerShape(14.dp)),
        ) {
            Icon(icon, contentDescription = contentDescription, tint = TelsaRaNavy)
        }
        TelsaRaBrandLogo()
    }
}

/** Brand header for screens with no way back: framed logo beside the app name and tagline. */
@Composable
fun PlatformPageHeader(title: String, subtitle: String) {
    // The outer bottom padding sits outside the background, so the 18dp gap under the panel stays
    // transparent. The white panel is rounded only at its bottom corners and is drawn before
    // statusBarsPadding, so it also extends under the status bar.
    Row(
        modifier = Modifier
            .padding(bottom = 18.dp)
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(bottomStart = 28.dp, bottomEnd = 28.dp))
            .statusBarsPadding()
            .padding(horizontal = 20.dp, vertical = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TelsaRaLogo(size = 58.dp)
        // weight(1f) gives the text column whatever width is left after the 58dp logo and the 14dp
        // gap, so a long title wraps instead of squeezing the logo.
        Column(Modifier.weight(1f)) {
            Text(title, color = TelsaRaNavy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Text(subtitle, color = TelsaRaTextSecondary, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
fun PlatformPageTitle(title: String, subtitle: String) {
    // Unlike the two headers, this adds no status-bar inset, so it needs to sit below content that
    // already handles it.
    Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 18.dp, bottom = 12.dp)) {
        Text(title, color = TelsaRaNavy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(4.dp))
        Text(subtitle, color = TelsaRaTextSecondary, style = MaterialTheme.typography.bodyMedium)
    }
}

/** The same icon, title and subtitle row the activation card builds by hand. */
@Composable
fun PlatformSectionTitle(icon: ImageVector, title: String, subtitle: String) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This uses the tile's default 48dp size with the pale teal container and dark teal tint.
        PlatformIconBox(icon)
        Column(Modifier.weight(1f)) {
            Text(title, color = TelsaRaNavy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(3.dp))
            Text(subtitle, color = TelsaRaTextSecondary, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Corner radius and icon scale with size: 48dp gives about 14dp corners and a 24dp icon. The icon
 * is decorative, since a text beside it always names it.
 */
@Composable
fun PlatformIconBox(
    icon: ImageVector,
    size: Dp = 48.dp,
    containerColor: Color = TelsaRaTealPale,
    tint: Color = TelsaRaTealDark,
) {
    // Both the corner radius and the icon follow size. For example, 40dp gives 40 × 0.29 = 11.6dp
    // corners and a 20dp icon, and 58dp gives about 16.8dp corners and a 29dp icon.
    Box(
        modifier = Modifier
            .size(size)
            .background(containerColor, RoundedCornerShape(size * 0.29f)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(size * 0.5f), tint = tint)
    }
}

/** Same 53dp height and 14dp corners as the outlined buttons placed under it. */
@Composable
fun PrimaryPlatformButton(text: String, icon: ImageVector, onClick: () -> Unit, enabled: Boolean = true) {
    // With enabled false, Button ignores clicks and switches to the border-colored container with
    // secondary text. The same shape and height are kept, so the layout does not shift.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(53.dp),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = TelsaRaPrimaryDark,
            contentColor = Color.White,
            disabledContainerColor = TelsaRaBorder,
            disabledContentColor = TelsaRaTextSecondary,
        ),
    ) {
        // The content slot is a RowScope, so the 20dp icon, the 8dp gap and the bold label sit in
        // one line. The icon has no description because the label names the action.
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text(text, fontWeight = FontWeight.Bold)
    }
}

/**
 * The caller's modifier is applied after the clip, so a clickable card ripples inside its rounded
 * shape. Content is stacked in a Column.
 */
@Composable
fun SoftDashboardCard(
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    centered: Boolean = false,
    elevated: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(18.dp),
    content: @Composable () -> Unit,
) {
    // The shadow, clip and border all take this one shape, so all three follow the same 22dp
    // outline.
    val shape = RoundedCornerShape(22.dp)
    // The shadow comes before clip, or the clip would cut it away. The background and border are
    // drawn inside the clipped shape. Padding comes last, so contentPadding falls inside both the
    // border and any clickable area the caller adds. When highlighted, the card gets a mist fill
    // and a 1.5dp primary border instead of white and a 1dp border. When elevated is false, the
    // shadow elevation is 0dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(if (elevated) 3.dp else 0.dp, shape, ambientColor = TelsaRaNavy.copy(alpha = 0.12f), spotColor = TelsaRaNavy.copy(alpha = 0.12f))
            .clip(shape)
            .background(if (highlighted) TelsaRaPrimaryMist else Color.White)
            .border(if (highlighted) 1.5.dp else 1.dp, if (highlighted) TelsaRaPrimary else TelsaRaBorder, shape)
            .then(modifier)
            .padding(contentPadding),
        horizontalAlignment = if (centered) Alignment.CenterHorizontally else Alignment.Start,
    ) {
        // content is a plain composable lambda, not a ColumnScope one. The Column stacks the
        // children, but they cannot use Column-specific modifiers such as weight.
        content()
    }
}

@Composable
fun SoftProgressBar(progress: Float) {
    // The progress lambda is read when the bar draws. gapSize 0 and an empty drawStopIndicator
    // turn off the Material3 gap and end dot, and clipping to CircleShape rounds the ends of the
    // 8dp track.
    LinearProgressIndicator(
        progress = { progress },
        modifier = Modifier.fillMaxWidth().height(8.dp).clip(CircleShape),
        color = TelsaRaPrimaryDark,
        trackColor = TelsaRaTealPale,
        strokeCap = StrokeCap.Round,
        gapSize = 0.dp,
        drawStopIndicator = {},
    )
}

@Composable
fun StatusPill(
    text: String,
    modifier: Modifier = Modifier,
    backgroundColor: Color = TelsaRaTealPale,
    contentColor: Color = TelsaRaTealDark,
) {
    // The caller's modifier is applied first, outside the pill. The padding comes after the
    // background, so the pill color also covers the 11/4dp padding around the text.
    Text(
        text = text,
        modifier = modifier
            .background(backgroundColor, CircleShape)
            .padding(horizontal = 11.dp, vertical = 4.dp),
        color = contentColor,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Drawn rather than loaded from a resource. Canvas coordinates ignore layout direction, so the
 * triangle points right in Arabic too, as a play sign should.
 */
@Composable
fun YouTubeMark(modifier: Modifier = Modifier, inverted: Boolean = false) {
    // inverted swaps the two colors, giving a white box with a red triangle.
    val box = if (inverted) Color.White else TelsaRaVideoRed
    val triangle = if (inverted) TelsaRaVideoRed else Color.White
    Canvas(modifier.size(width = 26.dp, height = 18.dp)) {
        // The corner radius is 28% of the height, so the 18dp mark has corners of about 5dp.
        drawRoundRect(color = box, cornerRadius = CornerRadius(size.height * 0.28f))
        val path = Path().apply {
            // On the 26×18dp canvas, the triangle's left edge is at x = 10.4dp, running from y =
            // 5.04 to 12.96dp. Its tip is at x = 17.2dp and y = 9dp, mid-height.
            moveTo(size.width * 0.40f, size.height * 0.28f)
            lineTo(size.width * 0.66f, size.height * 0.50f)
            lineTo(size.width * 0.40f, size.height * 0.72f)
            close()
        }
        drawPath(path, triangle)
    }
}
