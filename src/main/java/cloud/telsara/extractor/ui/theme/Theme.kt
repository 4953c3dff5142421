/*
 * Builds the app's Material 3 light theme from the Color.kt palette and TelsaRaTypography. Outside
 * layout previews it also colors the system bars before the content is wrapped.
 */
package cloud.telsara.extractor.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Roles left out keep lightColorScheme defaults. Primary is the dark green and secondary the
 * bright one, so primary-tinted components get the darker shade.
 */
private val TelsaRaColorScheme = lightColorScheme(
    primary = TelsaRaPrimaryDark,
    onPrimary = Color.White,
    primaryContainer = TelsaRaPrimarySoft,
    onPrimaryContainer = TelsaRaPrimaryDark,
    secondary = TelsaRaPrimary,
    onSecondary = Color.White,
    secondaryContainer = TelsaRaPrimaryMist,
    onSecondaryContainer = TelsaRaNavy,
    background = TelsaRaBackground,
    onBackground = TelsaRaNavy,
    surface = Color.White,
    onSurface = TelsaRaNavy,
    surfaceVariant = TelsaRaSurfaceSoft,
    onSurfaceVariant = TelsaRaTextSecondary,
    error = ErrorSoft,
    onError = Color.White,
    outline = TelsaRaBorder
)

@Composable
fun TelsaRaTheme(
    content: @Composable () -> Unit
) {
    val view = LocalView.current

    // Previews run in edit mode, where the context may not be an Activity. Outside edit mode the
    // cast below requires an Activity context.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the bar colors are reapplied
        // whenever this theme recomposes.
        SideEffect {
            val window = (view.context as Activity).window

            window.statusBarColor = Color.White.toArgb()
            window.navigationBarColor = TelsaRaBackground.toArgb()

            WindowCompat.getInsetsController(window, view).apply {
                // Light appearance gives dark bar icons, which stay readable on the white and
                // near-white bars set above.
                isAppearanceLightStatusBars = true
                isAppearanceLightNavigationBars = true
            }
        }
    }

    MaterialTheme(
        colorScheme = TelsaRaColorScheme,
        typography = TelsaRaTypography
    ) {
        // Text that sets no style of its own falls back to bodyLarge.
        ProvideTextStyle(value = TelsaRaTypography.bodyLarge) {
            content()
        }
    }
}
