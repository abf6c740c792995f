/*
 * Lets a long-press drag move one queue item step by step, writing the dragged index and the
 * accumulated vertical distance into mutable states that the caller owns. Each time the distance
 * passes reorderThreshold in either direction, the handler asks the controller to move the item,
 * follows it to its new index and resets the distance. Ending or cancelling the drag sets the
 * index back to -1 and the distance to 0.
 */
package rw.lyrica.music.ui.components

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import rw.lyrica.music.playback.PlaybackController
import rw.lyrica.music.playback.PlaybackUiState

/**
 * Long-press drag handler for queue reordering.
 */
internal class QueueDragHandler(
    private val index: Int,
    private val draggedQueueIndexState: MutableIntState,
    private val dragDistanceState: MutableFloatState,
    private val reorderThreshold: Float,
    private val state: PlaybackUiState,
    private val controller: PlaybackController,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        var draggedQueueIndex by draggedQueueIndexState
        var dragDistance by dragDistanceState
        detectDragGesturesAfterLongPress(
            onDragStart = { _ -> draggedQueueIndex = index; dragDistance = 0f },
            onDragEnd = { draggedQueueIndex = -1; dragDistance = 0f },
            onDragCancel = { draggedQueueIndex = -1; dragDistance = 0f },
            onDrag = { change, offset ->
                change.consume()
                dragDistance += offset.y
                // Move one step once the accumulated drag passes the threshold, never above the current track
                val steps = when {
                    // With a threshold of 40, drags of 25 and then 20 add up to 45, which gives
                    // one step down.
                    dragDistance >= reorderThreshold -> 1
                    dragDistance <= -reorderThreshold -> -1
                    else -> 0
                }
                if (steps != 0) {
                    val fromIndex = draggedQueueIndex
                    val minimumTarget = state.currentIndex + 1
                    val maximumTarget = state.queue.lastIndex
                    // With currentIndex 2 and a six-item queue, targets stay within 3..5, so
                    // dragging item 3 upward clamps back to 3 and nothing moves.
                    val target = (fromIndex + steps).coerceIn(minimumTarget, maximumTarget)
                    // -1 means no drag is in progress. When the clamp leaves the target unchanged,
                    // no move is made, but the distance below still resets.
                    if (fromIndex >= 0 && target != fromIndex) {
                        controller.moveQueueItem(fromIndex, target)
                        // Following the moved item lets later steps continue from its new
                        // position.
                        draggedQueueIndex = target
                    }
                    dragDistance = 0f
                }
            },
        )
    }
}
