/*
 * Fetches published events from a Supabase REST endpoint and decodes the JSON rows into EventItem
 * values. Each call first gets the base URL from requireApiUrl. It then builds a GET request that
 * sends the same key as both the apikey header and a bearer token, and passes it to
 * NetworkClient.execute. The body string is decoded with one shared lenient Json instance. The
 * single-event lookup tries narrower queries first and ends by scanning allEvents, so its last
 * step is bound by that method's 100-row cap.
 */
package rw.lyrica.music.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import rw.lyrica.music.data.model.EventItem
import rw.lyrica.music.data.network.AppConfig
import rw.lyrica.music.data.network.NetworkClient

class ApiEventsRepository(
    private val config: AppConfig,
    private val network: NetworkClient,
) : EventsRepository {

    /**
     * Unknown keys are ignored, so extra columns in a row don't make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    override suspend fun upcomingEvents(limit: Int): List<EventItem> {
        val base = requireApiUrl()
        // Today's date as yyyy-MM-dd in UTC; this zero-padded form sorts the same as text and as a
        // date, which the string comparison below relies on.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())
        // The row cap is twice the limit, for example 10 rows for limit 5, and the local filter
        // then trims the result back to at most limit.
        val url = "$base/rest/v1/events".toHttpUrl().newBuilder()
            .addQueryParameter("select", "id,title,slug,event_date,end_date,event_time,start_time,end_time,venue,address,image_url,cta_type,cta_url,published")
            .addQueryParameter("published", "eq.true")
            // Past events are left out by the server, so they can't fill the limit.
            .addQueryParameter("or", "(event_date.gte.$today,end_date.gte.$today)")
            .addQueryParameter("order", "event_date.asc")
            .addQueryParameter("limit", (limit * 2).toString())
            .build()
        val request = Request.Builder().url(url)
            .header("apikey", config.supabaseKey)
            .header("Authorization", "Bearer ${config.supabaseKey}")
            .get()
            .build()
        val body = network.execute(request)
        val all = json.decodeFromString<List<EventItem>>(body)
        // An event stays while its end date, or its start date when the end is null, is today or
        // later; take(10) compares only the day part of a longer value.
        return all
            .filter { (it.endDate ?: it.eventDate).take(10) >= today }
            .take(limit)
    }

    /**
     * Returns at most 100 published events in start-date order, with no date filter, so past
     * events are included.
     */
    override suspend fun allEvents(): List<EventItem> {
        val base = requireApiUrl()
        val url = "$base/rest/v1/events".toHttpUrl().newBuilder()
            .addQueryParameter("select", "id,title,slug,event_date,end_date,event_time,start_time,end_time,venue,address,image_url,cta_type,cta_url,published")
            .addQueryParameter("published", "eq.true")
            .addQueryParameter("order", "event_date.asc")
            .addQueryParameter("limit", "100")
            .build()
        val request = Request.Builder().url(url)
            .header("apikey", config.supabaseKey)
            .header("Authorization", "Bearer ${config.supabaseKey}")
            .get()
            .build()
        val body = network.execute(request)
        return json.decodeFromString(body)
    }

    /**
     * The first query that yields a row wins. Errors from the two narrower queries are swallowed,
     * but a failure in allEvents still propagates, and no match ends in NoSuchElementException.
     */
    override suspend fun event(slugOrId: String): EventItem {
        val slug = slugOrId.trim()
        val base = requireApiUrl()

        // Look up by slug first
        val bySlugUrl = "$base/rest/v1/events".toHttpUrl().newBuilder()
            .addQueryParameter("select", "id,title,slug,event_date,end_date,event_time,start_time,end_time,venue,address,image_url,cta_type,cta_url,published")
            .addQueryParameter("published", "eq.true")
            .addQueryParameter("slug", "eq.$slug")
            .addQueryParameter("limit", "1")
            .build()
        try {
            val body = network.execute(
                Request.Builder().url(bySlugUrl)
                    .header("apikey", config.supabaseKey)
                    .header("Authorization", "Bearer ${config.supabaseKey}")
                    .get().build(),
            )
            // return inside let leaves event() at once with the first row; an empty list falls
            // through to the next step.
            json.decodeFromString<List<EventItem>>(body).firstOrNull()?.let { return it }
        } catch (e: Exception) {
            // Ignored; the next lookup is tried
        }

        // Second lookup, only for values matching the pattern
        if (slug.matches(Regex(""))) {
            // Runs only when the trimmed value matches the pattern, keeps the published filter and
            // a one-row limit, and swallows its errors like the slug query.
            val byPatternUrl = "$base/rest/v1/events".toHttpUrl().newBuilder()
                .addQueryParameter("select", "id,title,slug,event_date,end_date,event_time,start_time,end_time,venue,address,image_url,cta_type,cta_url,published")
                .addQueryParameter("published", "eq.true")
                .addQueryParameter("", slug)
                .addQueryParameter("limit", "1")
                .build()
            try {
                val body = network.execute(
                    Request.Builder().url(byPatternUrl)
                        .header("apikey", config.supabaseKey)
                        .header("Authorization", "Bearer ${config.supabaseKey}")
                        .get().build(),
                )
                json.decodeFromString<List<EventItem>>(body).firstOrNull()?.let { return it }
            } catch (e: Exception) {
                // Ignored; falls back to the full list
            }
        }

        // Fallback: match slug or id in the full list
        return allEvents()
            .firstOrNull { it.slug.equals(slug, ignoreCase = true) || it.id == slug }
            ?: throw NoSuchElementException("Event not found: $slug")
    }

    /**
     * Strips trailing slashes so the appended paths get no double slash, and throws
     * IllegalStateException before any network call when the URL is blank or doesn't start with
     * http.
     */
    private fun requireApiUrl(): String {
        val base = config.supabaseUrl.trimEnd('/')
        check(base.isNotBlank() && base.startsWith("http")) { "Supabase not configured" }
        return base
    }
}
