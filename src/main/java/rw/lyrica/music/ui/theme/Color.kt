/*
 * Defines the app's palette as Compose colors; several names are only aliases of others, so
 * editing a base value such as LyricaInkDark, LyricaInk850 or LyricaPeach88 also changes every
 * name that points at it.
 */
package rw.lyrica.music.ui.theme

import androidx.compose.ui.graphics.Color

val LyricaOrange = Color(0xFFFF6A00)
val LyricaOrangeDark = Color(0xFFD94F00)

val LyricaCream = Color(0xFFFFF9F2)
val LyricaSurface = Color(0xFFFFFDF9)
val LyricaInk = Color(0xFF141414)
val LyricaInkSecondary = Color(0xFF77716C)
val LyricaPeach = Color(0xFFFFAD87)
val LyricaPeach88 = Color(0xFFFFAD88)
val LyricaHello = LyricaPeach88
val LyricaPeachLight = Color(0xFFFFD0B0)
val LyricaPeachDark = Color(0xFFFF8F5E)
val LyricaInkDark = Color(0xFF16151A) // Dark scheme : fond charbon
val LyricaInk850 = Color(0xFF23222B)
val LyricaInk700 = Color(0xFF343240)

val LyricaBackground = LyricaInkDark
val LyricaCard = LyricaInk850
val LyricaBorder = LyricaInk700
val LyricaMuted = Color(0xFFB8A89E)
