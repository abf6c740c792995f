package rw.lyrica.music.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import rw.lyrica.music.data.model.EventItem

internal class EventsSectionItem(
    private val items: List<Any?>,
    private val openEvent: (EventItem) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Non-null EventItem entries only; anything else makes this cast throw ClassCastException.
        EventCardHome(items[index] as EventItem, openEvent)
    }
}
