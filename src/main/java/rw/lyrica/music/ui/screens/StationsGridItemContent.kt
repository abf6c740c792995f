/*
 * Renders one grid cell by looking up the station at the index the lazy grid passes in and drawing
 * a StationCard for it inside the item scope, with the open and play callbacks passed through
 * unchanged.
 */
package rw.lyrica.music.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import rw.lyrica.music.data.model.StationItem

class StationsGridItemContent(
    private val items: List<StationItem>,
    private val openStation: (String) -> Unit,
    private val onPlayStation: (StationItem) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        with(scope) {
            val station = items[index]
            StationCard(station, openStation, onPlayStation)
        }
    }
}
