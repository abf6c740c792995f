/*
 * Loads the station list for the stations screen. refresh() moves stations through Loading to
 * Loaded or Failed, and the UI observes only the read-only flow.
 */
package rw.lyrica.music.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import rw.lyrica.music.data.StationsRepository
import rw.lyrica.music.data.model.StationItem

class StationsViewModel(
    private val repository: StationsRepository,
) : ViewModel() {

    private val _stations = MutableStateFlow<LoadState<List<StationItem>>>(LoadState.Idle)
    val stations: StateFlow<LoadState<List<StationItem>>> = _stations.asStateFlow()

    /**
     * The flow starts at Idle, so nothing loads until the first call. Each call launches its own
     * load, so if calls overlap the last load to finish sets the final value.
     */
    fun refresh() {
        viewModelScope.launch {
            _stations.value = LoadState.Loading
            _stations.value = try {
                LoadState.Loaded(repository.stations().stations)
            } catch (e: Throwable) {
                // A failure with a null message shows the fixed text; any other message, even an
                // empty one, is kept as it is.
                LoadState.Failed(e.message ?: "Failed to load stations")
            }
        }
    }
}
