/*
 * Suspending event queries: a capped upcoming list, every event, or one event.
 */
package rw.lyrica.music.data

import rw.lyrica.music.data.model.EventItem

interface EventsRepository {
    suspend fun upcomingEvents(limit: Int = 12): List<EventItem>
    suspend fun allEvents(): List<EventItem>
    /**
     * The result is nullable, so callers must handle a missing event.
     */
    suspend fun event(slugOrId: String): EventItem?
}
