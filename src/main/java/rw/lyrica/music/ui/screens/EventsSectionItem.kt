/*
 * Renders the event at a given list index as an EventCardHome, passing openEvent along.
 */
package rw.lyrica.music.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import rw.lyrica.music.data.model.EventItem

internal class EventsSectionItem(
    private val items: List<EventItem>,
    private val openEvent: (EventItem) -> Unit,
) {
    /**
     * The scope parameter is not used.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this throws.
        EventCardHome(items[index], openEvent)
    }
}
