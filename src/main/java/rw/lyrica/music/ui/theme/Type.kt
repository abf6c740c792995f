/*
 * Loads each bundled KAWAII Rt font resource as its own single-weight family and defines the
 * Typography value that Theme.kt passes to MaterialTheme.
 */
package rw.lyrica.music.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import rw.lyrica.music.R

// KAWAII Rt font cuts, one family per font resource.
val KawaiiMonaFontFamily = FontFamily(Font(R.font.kawaii_rt_mona, FontWeight.Normal))
/**
 * Every family holds only a Normal-weight font, so text that asks for another weight still draws
 * from this one file, with Compose synthesizing bold where it is needed.
 */
val KawaiiMonaLayerLineFontFamily = FontFamily(Font(R.font.kawaii_rt_mona_layer_line, FontWeight.Normal))
val KawaiiMonaShadowFontFamily = FontFamily(Font(R.font.kawaii_rt_mona_shadow, FontWeight.Normal))
val KawaiiMonaShineFontFamily = FontFamily(Font(R.font.kawaii_rt_mona_shine, FontWeight.Normal))
val KawaiiLayerLineFontFamily = FontFamily(Font(R.font.kawaii_rt_layer_line, FontWeight.Normal))
val KawaiiWordsFontFamily = FontFamily(Font(R.font.kawaii_rt_words, FontWeight.Normal))
val KawaiiDingbatsFontFamily = FontFamily(Font(R.font.kawaii_rt_dingbats, FontWeight.Normal))
val KawaiiHelpLoyolaFontFamily = FontFamily(Font(R.font.kawaii_rt_help_loyola_round, FontWeight.Normal))
/**
 * The wordmark uses the Mona cut through this alias, so pointing it at another family changes the
 * wordmark everywhere it is referenced.
 */
val LyricaWordmarkFontFamily = KawaiiMonaFontFamily

// Only bodyLarge is overridden; other styles keep the Material 3 defaults.
val Typography =
    Typography(
        bodyLarge =
            TextStyle(
                fontFamily = FontFamily.Default,
                fontWeight = FontWeight.Normal,
                fontSize = 16.sp,
                lineHeight = 24.sp,
                letterSpacing = 0.5.sp,
            ),
    )
