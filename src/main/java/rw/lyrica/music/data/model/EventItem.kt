/*
 * Holds one event record decoded from JSON with snake_case keys and derives display values from
 * its raw string fields: a ticket link, a sold-out flag, date and time ranges, a joined venue
 * line, and whether today's UTC date falls within the event's days.
 */
package rw.lyrica.music.data.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EventItem(
    val id: String,
    val title: String,
    val slug: String,
    @SerialName("event_date") val eventDate: String,
    @SerialName("end_date") val endDate: String? = null,
    @SerialName("event_time") val eventTime: String? = null,
    @SerialName("start_time") val startTime: String? = null,
    @SerialName("end_time") val endTime: String? = null,
    val venue: String? = null,
    val address: String? = null,
    @SerialName("venue_map_url") val venueMapUrl: String? = null,
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("cta_type") val ctaType: String = "buy_ticket",
    @SerialName("cta_url") val ctaUrl: String? = null,
    val published: Boolean = true,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
) {
    // ctaUrl may hold a JSON payload; the raw value is used only when it is a plain, non-blank link
    val ticketUrl: String?
        get() = ctaUrl?.let { cta ->
            parseCta(cta).ticketUrl ?: cta.takeIf { it.isNotBlank() && !it.trim().startsWith("{") }
        }
    /**
     * Compared case-insensitively, so any casing of sold_out counts, while the default buy_ticket
     * does not.
     */
    val isSoldOut: Boolean get() = ctaType.lowercase() == "sold_out"
    val displayDate: String get() = formatDateRange(eventDate, endDate)
    /**
     * startTime wins over eventTime when both are set; null when no time is set.
     */
    val displayTime: String? get() = formatTimeRange(startTime ?: eventTime, endTime)
    /**
     * Blank parts are dropped before joining, so a venue with a blank address yields just the
     * venue, and two missing parts yield null rather than an empty string.
     */
    val displayVenue: String? get() =
        listOfNotNull(
            venue?.takeIf { it.isNotBlank() },
            address?.takeIf { it.isNotBlank() },
        ).joinToString(" · ").takeIf { it.isNotBlank() }
    val isHappening: Boolean get() {
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            val today = sdf.format(Date())
            // take(10) keeps only the leading yyyy-MM-dd part of a timestamp.
            val dayStart = eventDate.take(10)
            // Without endDate the event spans one day, so today must equal that day.
            val dayEnd   = (endDate ?: eventDate).take(10)
            // String comparison matches calendar order here because both sides are fixed-width,
            // zero-padded yyyy-MM-dd.
            today >= dayStart && today <= dayEnd
        } catch (e: Exception) { false }
    }
}
