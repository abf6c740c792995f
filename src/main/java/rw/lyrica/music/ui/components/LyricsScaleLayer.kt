package rw.lyrica.music.ui.components

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

/**
 * Scales a lyric line by the animated emphasis, anchored at its vertical center on the left edge.
 */
internal class LyricsScaleLayer(private val scale: State<Float>) : (GraphicsLayerScope) -> Unit {
    /**
     * Reading the state here, inside the layer block, lets scale changes redraw the layer without
     * recomposing the text. The origin (0, 0.5) keeps the left edge fixed, so growth goes
     * rightward only.
     */
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.scaleX = scale.value
        graphicsLayer.scaleY = scale.value
        graphicsLayer.transformOrigin = TransformOrigin(0f, 0.5f)
    }
}
