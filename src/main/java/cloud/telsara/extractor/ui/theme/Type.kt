/*
 * Defines the app's font family from four bundled font resources and a Material 3 Typography that
 * applies it to the display, headline, title, body and label slots listed. TelsaRaTheme passes
 * this typography to MaterialTheme and provides its bodyLarge as the default text style, so
 * editing bodyLarge changes every unstyled Text under the theme. Weights are picked from the
 * family: Bold for displaySmall, the headlines and titleLarge, Medium for the smaller titles and
 * labels, Normal for bodyLarge and bodyMedium, and Light only for bodySmall. Sizes step down from
 * 34sp to 12sp.
 */
package cloud.telsara.extractor.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import cloud.telsara.extractor.R

/**
 * Each Font entry binds one resource to one weight, so the family holds only Light, Normal, Medium
 * and Bold. A style that asks for another weight, such as SemiBold, gets one of these four files
 * through Compose's weight matching. No FontStyle is passed, so all four entries are registered as
 * the normal (non-italic) style.
 */
val TelsaRaFontFamily = FontFamily(
    Font(R.font.ping_ar_lt_light, FontWeight.Light),
    Font(R.font.ping_ar_lt_regular, FontWeight.Normal),
    Font(R.font.ping_ar_lt_medium, FontWeight.Medium),
    Font(R.font.ping_ar_lt_bold, FontWeight.Bold),
)

/**
 * Only these slots are overridden. The rest (displayLarge, displayMedium, headline variants not
 * listed, labelSmall and others) keep Material's defaults, which use the default font family
 * rather than TelsaRaFontFamily. Line heights run about 1.3 to 1.7 times font size, for example
 * 25sp for 15sp bodyLarge.
 */
val TelsaRaTypography = Typography(
    displaySmall = TextStyle(
        fontFamily = TelsaRaFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 34.sp,
        lineHeight = 44.sp
    ),
    headlineLarge = TextStyle(
        fontFamily = TelsaRaFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 29.sp,
        lineHeight = 38.sp
    ),
    headlineMedium = TextStyle(
        fontFamily = TelsaRaFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 24.sp,
        lineHeight = 33.sp
    ),
    headlineSmall = TextStyle(
        fontFamily = TelsaRaFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 21.sp,
        lineHeight = 30.sp
    ),
    titleLarge = TextStyle(
        fontFamily = TelsaRaFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 19.sp,
        lineHeight = 28.sp
    ),
    titleMedium = TextStyle(
        fontFamily = TelsaRaFontFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 16.sp,
        lineHeight = 25.sp
    ),
    titleSmall = TextStyle(
        fontFamily = TelsaRaFontFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 14.sp,
        lineHeight = 22.sp
    ),
    bodyLarge = TextStyle(
        fontFamily = TelsaRaFontFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 15.sp,
        lineHeight = 25.sp
    ),
    bodyMedium = TextStyle(
        fontFamily = TelsaRaFontFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 23.sp
    ),
    bodySmall = TextStyle(
        fontFamily = TelsaRaFontFamily,
        fontWeight = FontWeight.Light,
        fontSize = 12.sp,
        lineHeight = 19.sp
    ),
    labelLarge = TextStyle(
        fontFamily = TelsaRaFontFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 14.sp,
        lineHeight = 21.sp
    ),
    labelMedium = TextStyle(
        fontFamily = TelsaRaFontFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 12.sp,
        lineHeight = 18.sp
    )
)
