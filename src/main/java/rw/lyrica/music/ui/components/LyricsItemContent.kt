/*
 * Renders one lyrics list entry, picked by index from the shared line list, in one of three
 * styles: a part title, a timed line that reacts to the active index, or a plain untimed line. The
 * timed branch animates a spring-driven scale held in State and passes that State to
 * LyricsScaleLayer, so the scale is read inside the graphics layer block. The same branch also
 * fades and blurs the line and animates its placement within the lazy item scope.
 */
package rw.lyrica.music.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import rw.lyrica.music.data.model.LyricLine

/**
 * Content of one entry in the lyrics list: a part title, a timed line or an untimed line.
 */
internal class LyricsItemContent(
    private val items: List<LyricLine>,
    private val activeIndex: Int?,
    private val isTimed: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val item = items[index]

        // Whether this line is the currently active one
        val isActive = activeIndex != null && index == activeIndex

        // The spacing is used only inside the part-title branch, so wherever it is applied it is
        // 18.dp.
        val partTitleTopPadding = if (item.isPartTitle) 18.dp else 0.dp

        // removeSurrounding strips brackets only when both ends match, so "[Verse 1]" becomes
        // "VERSE 1" but "Verse]" becomes "VERSE]".
        if (item.isPartTitle) {
            Text(
                text = item.text.removeSurrounding("[", "]").uppercase(),
                color = Color.White.copy(alpha = 0.6f),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Black,
                letterSpacing = 4.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = partTitleTopPadding),
            )
        } else if (isTimed) {
            // The active line springs toward 1.025 and the others toward 0.985. The damping ratio
            // of 0.55 is below 1, so the scale overshoots briefly before it settles.
            val emphasisScale = animateFloatAsState(
                targetValue = if (isActive) 1.025f else 0.985f,
                animationSpec = spring(dampingRatio = 0.55f, stiffness = 140f),
                label = "active lyric emphasis",
            )
            // Inactive timed lines get 22 percent opacity, a smaller headline style and a 1.5 dp
            // blur, so only the active line reads sharply.
            Text(
                text = item.text,
                color = Color.White.copy(alpha = if (isActive) 1f else 0.22f),
                style = if (isActive) MaterialTheme.typography.headlineLarge else MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Black,
                modifier = with(scope) {
                    // Keying remember on the State object keeps one LyricsScaleLayer across
                    // recompositions. animateItem needs the LazyItemScope, which is why this is
                    // built inside with(scope).
                    Modifier
                        .fillMaxWidth()
                        .graphicsLayer(remember(emphasisScale) { LyricsScaleLayer(emphasisScale) })
                        .blur(radius = if (isActive) 0.dp else 1.5.dp)
                        .animateItem()
                },
            )
        } else {
            // Untimed lyrics have no active line, so every line gets the same 90 percent opacity
            // and no animation.
            Text(
                text = item.text,
                color = Color.White.copy(alpha = 0.9f),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
