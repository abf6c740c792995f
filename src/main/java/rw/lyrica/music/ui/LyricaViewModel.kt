/*
 * Keeps three observable states, the home catalog, search results and catalog mode, each filled by
 * coroutines in viewModelScope that call the repository. Construction reads the repository's mode,
 * sets it back and starts a home load. A mode change, through setCatalogMode or a restored value,
 * clears catalog state, reloads home and reruns any non-blank active search. Each load keeps its
 * Job so the next call can cancel it first.
 */
package rw.lyrica.music.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import rw.lyrica.music.data.CatalogModeSync
import rw.lyrica.music.data.CatalogRepository
import rw.lyrica.music.data.model.HomeCatalog
import rw.lyrica.music.data.model.SearchCatalog

/**
 * Holds the home, search and catalog-mode state: search input is debounced, and a newer query
 * or home load cancels the one still pending.
 */
class LyricaViewModel(
    val repository: CatalogRepository,
    private val catalogModeSync: CatalogModeSync? = null,
) : ViewModel() {
    private val _home = MutableStateFlow<LoadState<HomeCatalog>>(LoadState.Idle)
    val home: StateFlow<LoadState<HomeCatalog>> = _home.asStateFlow()

    private val _search = MutableStateFlow<LoadState<SearchCatalog>>(LoadState.Idle)
    val search: StateFlow<LoadState<SearchCatalog>> = _search.asStateFlow()
    /**
     * Holds the last query, even a blank one, so a mode change can rerun it; it is stored
     * untrimmed and trimmed only when sent to the repository.
     */
    private var activeSearchQuery = ""

    private val _catalogMode = MutableStateFlow(repository.catalogMode())
    val catalogMode: StateFlow<String> = _catalogMode.asStateFlow()

    private var searchJob: Job? = null
    private var homeJob: Job? = null

    init {
        repository.setCatalogMode(_catalogMode.value)
        refreshHome()
    }

    fun restoreCatalogMode() {
        viewModelScope.launch {
            // Stops here when there is no sync object or restore yields null.
            val persisted = catalogModeSync?.restore() ?: return@launch
            // Unlike setCatalogMode, the restored value is not normalized and is not persisted
            // again.
            if (persisted == _catalogMode.value) return@launch
            _catalogMode.value = persisted
            repository.setCatalogMode(persisted)
            invalidateCatalogState()
            refreshHome()
            if (activeSearchQuery.isNotBlank()) search(activeSearchQuery)
        }
    }

    fun refreshHome() {
        // A newer load replaces one still running, so an older mode's answer can't land last.
        homeJob?.cancel()
        homeJob = viewModelScope.launch {
            _home.value = LoadState.Loading
            _home.value = try {
                LoadState.Loaded(repository.home())
            } catch (failure: CancellationException) {
                // Rethrown so that cancellation by a newer refreshHome is not recorded as a Failed
                // state.
                throw failure
            } catch (failure: Throwable) {
                LoadState.Failed(failure.localizedMessage ?: "Couldn't load Lyrica")
            }
        }
    }

    fun setCatalogMode(mode: String) {
        // Anything other than "worldwide" falls back to the Rwanda catalog.
        val normalized = if (mode == "worldwide") {
            "worldwide"
        } else {
            "rwanda"
        }
        // "rwanda" followed by "RW" normalizes to "rwanda" both times, so the second call returns
        // here without reloading.
        if (_catalogMode.value == normalized) return
        _catalogMode.value = normalized
        repository.setCatalogMode(normalized)
        invalidateCatalogState()
        refreshHome()
        if (activeSearchQuery.isNotBlank()) search(activeSearchQuery)
        // Persisting runs in its own coroutine, so the reload does not wait for it.
        viewModelScope.launch { catalogModeSync?.persist(normalized) }
    }

    // Typing and submitting both forward each query unchanged to search.
    fun updateSearchQuery(query: String) = search(query)

    fun submitSearch(query: String) = search(query)

    fun search(query: String) {
        searchJob?.cancel()
        activeSearchQuery = query
        // Blank input such as "   " clears the results at once, with no delay and no repository
        // call.
        if (query.isBlank()) {
            _search.value = LoadState.Idle
            return
        }
        searchJob = viewModelScope.launch {
            // If another search call arrives within these 300 ms, this job is cancelled before
            // Loading is shown.
            delay(300L)
            _search.value = LoadState.Loading
            _search.value = try {
                LoadState.Loaded(repository.search(query.trim()))
            } catch (failure: CancellationException) {
                // A newer query cancelled this one; its own result follows.
                throw failure
            } catch (failure: Throwable) {
                LoadState.Failed(failure.localizedMessage ?: "Search is unavailable")
            }
        }
    }

    private fun invalidateCatalogState() {
        _home.value = LoadState.Idle
        // A non-blank query shows Loading at once because the caller reruns the search.
        _search.value = if (activeSearchQuery.isBlank()) LoadState.Idle else LoadState.Loading
    }
}
