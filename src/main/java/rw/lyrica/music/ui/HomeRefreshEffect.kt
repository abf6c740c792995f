package rw.lyrica.music.ui

import kotlinx.coroutines.CoroutineScope

/**
 * Shaped as a suspend block with a CoroutineScope receiver, so it can be launched directly.
 */
internal class HomeRefreshEffect(private val eventsViewModel: EventsViewModel) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        eventsViewModel.refreshHome()
    }
}
