package rw.lyrica.music.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import rw.lyrica.music.data.model.EventItem

internal class EventsScreenGridItem(
    private val items: List<EventItem>,
    private val openEvent: (EventItem) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this throws; scope goes unused.
        EventCardGrid(items[index], openEvent)
    }
}
