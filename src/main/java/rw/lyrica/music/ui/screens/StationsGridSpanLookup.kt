/*
 * Adapts a per-item span function to the grid's index-based form by fetching the station at the
 * index and calling span on it within the given span scope.
 */
package rw.lyrica.music.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import rw.lyrica.music.data.model.StationItem

class StationsGridSpanLookup(
    val span: LazyGridItemSpanScope.(Any) -> GridItemSpan,
    private val items: List<StationItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span.invoke(scope, items[index])
}
