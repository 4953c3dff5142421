/*
 * Draws the app icon either bare or inside a white, rounded, shadowed tile, and separately draws
 * the horizontal wordmark. Each composable applies its own sizing after the caller's Modifier.
 */
package cloud.telsara.extractor.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cloud.telsara.extractor.R

@Composable
fun TelsaRaLogo(modifier: Modifier = Modifier, size: Dp = 72.dp, framed: Boolean = true) {
    // The unframed path returns early, so none of the tile's shape, shadow or padding applies.
    if (!framed) {
        Image(painterResource(R.drawable.telsara_icon), "شعار هيروبوت", modifier.size(size), contentScale = ContentScale.Fit)
        return
    }
    // The corner radius scales with size: the default 72dp gives about 20.16dp.
    val shape = RoundedCornerShape(size * 0.28f)
    Box(
        modifier = modifier
            .size(size)
            .shadow(5.dp, shape)
            .background(Color.White, shape)
            .padding(size * 0.08f),
        contentAlignment = Alignment.Center
    ) {
        // The image asks for the full size, but the Box's 8% padding (5.76dp at 72dp) constrains
        // it to about 60.48dp. Fit keeps its aspect ratio inside that area.
        Image(
            painter = painterResource(R.drawable.telsara_icon),
            contentDescription = "شعار هيروبوت",
            modifier = Modifier.size(size),
            contentScale = ContentScale.Fit
        )
    }
}

@Composable
fun TelsaRaBrandLogo(modifier: Modifier = Modifier, width: Dp = 122.dp, height: Dp = 34.dp) {
    // Width and height are both fixed, so Fit keeps the wordmark's aspect ratio within the box and
    // may leave empty space.
    Image(
        painterResource(R.drawable.telsara_logo_horizontal), "TelsaRa",
        modifier.width(width).height(height), contentScale = ContentScale.Fit
    )
}
