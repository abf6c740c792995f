/*
 * Builds the app theme from one fixed dark color scheme, drawn from the Lyrica palette, together
 * with the Typography defined in Type.kt, and hands both to MaterialTheme.
 */
package rw.lyrica.music.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Roles not listed here keep the Material 3 dark defaults.
private val LyricaColorScheme =
    darkColorScheme(
        primary = LyricaPeach,
        onPrimary = LyricaBackground,
        primaryContainer = LyricaPeachDark,
        onPrimaryContainer = Color.White,
        secondary = LyricaPeachDark,
        onSecondary = LyricaBackground,
        background = LyricaBackground,
        onBackground = Color.White,
        surface = LyricaCard,
        onSurface = Color.White,
        surfaceVariant = LyricaInk700,
        onSurfaceVariant = LyricaMuted,
        outline = LyricaBorder,
        outlineVariant = LyricaBorder,
        scrim = LyricaBackground,
        surfaceContainer = LyricaCard,
        surfaceContainerHigh = LyricaInk700,
    )

/**
 * The same dark scheme applies whatever the system setting, since no light scheme or dynamic color
 * is chosen here; content and everything it composes read these colors and text styles through
 * MaterialTheme.
 */
@Composable
fun LyricaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = LyricaColorScheme,
        typography = Typography,
        content = content,
    )
}
