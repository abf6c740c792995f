package rw.lyrica.music.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import rw.lyrica.music.data.StationsRepository

class StationsViewModelFactory(
    private val repository: StationsRepository,
) : ViewModelProvider.Factory {
    /**
     * Always builds a StationsViewModel whatever modelClass is; use it for that class only.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return StationsViewModel(repository) as T
    }
}
