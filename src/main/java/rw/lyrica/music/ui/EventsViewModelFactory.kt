/*
 * Builds `EventsViewModel` with the given repository for every requested class, without checking
 * `modelClass`.
 */
package rw.lyrica.music.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import rw.lyrica.music.data.EventsRepository

class EventsViewModelFactory(
    private val repository: EventsRepository,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return EventsViewModel(repository) as T
    }
}
