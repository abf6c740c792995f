package rw.lyrica.music.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import rw.lyrica.music.data.model.EventItem

internal class EventsScreenGridItem(
    private val items: List<Any?>,
    private val openEvent: (EventItem) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // Every entry must be a non-null EventItem, or this cast throws ClassCastException; scope
        // goes unused.
        EventCardGrid(items[index] as EventItem, openEvent)
    }
}
