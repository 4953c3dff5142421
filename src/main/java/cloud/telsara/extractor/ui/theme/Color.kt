/*
 * Declares the app's palette as opaque ARGB constants, where the 0xFF top byte is full alpha. It
 * covers green brand shades, neutral background, border and text tones, a red pair, and success,
 * error and warning pairs that set a strong color beside a pale tint. TelsaRaTheme maps several of
 * these into its Material scheme and system bars.
 */
package cloud.telsara.extractor.ui.theme

import androidx.compose.ui.graphics.Color

val TelsaRaPrimary = Color(0xFF6ED62C)
val TelsaRaPrimaryDark = Color(0xFF169B52)
val TelsaRaPrimaryPressed = Color(0xFF0E7F43)
val TelsaRaPrimarySoft = Color(0xFFEAF8E2)
val TelsaRaPrimaryMist = Color(0xFFF4FBF0)

/**
 * The Teal names alias the primary greens, so changing a primary value also changes them. Only
 * TelsaRaTealLight has its own value.
 */
val TelsaRaTealDark = TelsaRaPrimaryDark
val TelsaRaTealPressed = TelsaRaPrimaryPressed
val TelsaRaTeal = TelsaRaPrimary
val TelsaRaTealLight = Color(0xFFB9EFA1)
val TelsaRaTealPale = TelsaRaPrimarySoft

/**
 * TelsaRaTheme also uses this as the navigation bar color.
 */
val TelsaRaBackground = Color(0xFFF8FAF9)
val TelsaRaSurfaceSoft = Color(0xFFF5F8F6)
val TelsaRaBorder = Color(0xFFE4EAE6)
val TelsaRaNavy = Color(0xFF151A20)
val TelsaRaTextSecondary = Color(0xFF667085)
val TelsaRaMuted = Color(0xFF98A2B3)

val TelsaRaVideoRed = Color(0xFFE62117)
val TelsaRaVideoRedSoft = Color(0xFFFFF0EF)

val Success = Color(0xFF159447)
val SuccessPale = Color(0xFFEDF9F1)
val ErrorSoft = Color(0xFFD94A4A)
val ErrorPale = Color(0xFFFFF1F1)
val WarningSoft = Color(0xFFE9A23B)
val WarningPale = Color(0xFFFFF8E8)
