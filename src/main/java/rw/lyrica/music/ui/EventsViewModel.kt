/*
 * Holds two separate load states, a limited upcoming list and the full list. Each refresh moves
 * its own state from Loading to Loaded or Failed inside `viewModelScope`.
 */
package rw.lyrica.music.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import rw.lyrica.music.data.EventsRepository
import rw.lyrica.music.data.model.EventItem

class EventsViewModel(
    private val repository: EventsRepository,
) : ViewModel() {

    /**
     * Stays Idle until `refreshHome` first runs.
     */
    private val _events = MutableStateFlow<LoadState<List<EventItem>>>(LoadState.Idle)
    val events: StateFlow<LoadState<List<EventItem>>> = _events.asStateFlow()

    private val _allEvents = MutableStateFlow<LoadState<List<EventItem>>>(LoadState.Idle)
    val allEvents: StateFlow<LoadState<List<EventItem>>> = _allEvents.asStateFlow()

    fun refreshHome(limit: Int = 12) {
        // Calls are not cancelled when they overlap, so the last request to finish sets the value.
        viewModelScope.launch {
            _events.value = LoadState.Loading
            _events.value = try {
                LoadState.Loaded(repository.upcomingEvents(limit))
            } catch (e: Throwable) {
                // Any throwable becomes Failed, with a fixed text when there is no message.
                LoadState.Failed(e.message ?: "Failed to load events")
            }
        }
    }

    fun refreshAll() {
        viewModelScope.launch {
            _allEvents.value = LoadState.Loading
            _allEvents.value = try {
                LoadState.Loaded(repository.allEvents())
            } catch (e: Throwable) {
                LoadState.Failed(e.message ?: "Failed to load events")
            }
        }
    }
}
