/*
 * Builds LyricaViewModel for ViewModelProvider from the given repository and optional mode sync,
 * returning it whatever class is requested.
 */
package rw.lyrica.music.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import rw.lyrica.music.data.CatalogModeSync
import rw.lyrica.music.data.CatalogRepository

class LyricaViewModelFactory(
    private val repository: CatalogRepository,
    private val catalogModeSync: CatalogModeSync? = null,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return LyricaViewModel(repository, catalogModeSync) as T
    }
}
