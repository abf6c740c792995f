/*
 * Builds display text for event fields: a call-to-action link from raw text, plus compact date and
 * time ranges. Date ranges drop a repeated year, or a repeated month and year, when start and end
 * share them. An unparseable date falls back to the raw start string.
 */
package rw.lyrica.music.data.model

// Accepts either a plain link or a JSON-like object carrying a "url" field.
fun parseCta(raw: String?): ParsedCta {
    if (raw.isNullOrBlank()) return ParsedCta(null)
    val s = raw.trim()
    if (s.startsWith("{") && s.endsWith("}")) {
        return try {
            val m = Regex("\"url\"\\s*:\\s*\"([^\"]+)\"").find(s)
            // Takes the first quoted url value, so text with no url field yields null.
            ParsedCta(m?.groupValues?.getOrNull(1))
        } catch (_: Exception) {
            ParsedCta(null)
        }
    }
    // Text that opens with a brace but does not close with one yields null.
    if (s.isNotBlank() && !s.startsWith("{")) return ParsedCta(s)
    return ParsedCta(null)
}

// Reads the leading "yyyy-MM-dd" part as (year, month, day).
private fun parseDateParts(s: String): Triple<Int, Int, Int>? {
    // Only the first ten characters are read, so any trailing time part is ignored.
    val parts = s.take(10).split("-")
    if (parts.size != 3) return null
    val y = parts[0].toIntOrNull() ?: return null
    val m = parts[1].toIntOrNull() ?: return null
    val d = parts[2].toIntOrNull() ?: return null
    return Triple(y, m, d)
}

fun formatDateRange(start: String, end: String?): String {
    val s = parseDateParts(start) ?: return start
    // A missing end, or one on the same day, prints a single date, e.g. (y, 3, 5) as "Mar 5, y".
    if (end.isNullOrBlank() || end.take(10) == start.take(10)) {
        val months = arrayOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
        val month = months[s.second - 1]
        return "$month ${s.third}, ${s.first}"
    }
    val e = parseDateParts(end) ?: return start
    val months = arrayOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
    return when {
        // For the same month, (y, 3, 5) to (y, 3, 8) gives "Mar 5 – 8, y".
        s.first == e.first && s.second == e.second -> {
            val month = months[s.second - 1]
            "$month ${s.third} \u2013 ${e.third}, ${s.first}"
        }
        s.first == e.first -> {
            val sm = months[s.second - 1]
            val em = months[e.second - 1]
            "$sm ${s.third} \u2013 $em ${e.third}, ${s.first}"
        }
        else -> {
            val sm = months[s.second - 1]
            val em = months[e.second - 1]
            "$sm ${s.third}, ${s.first} \u2013 $em ${e.third}, ${e.first}"
        }
    }
}

fun formatTimeRange(start: String?, end: String?): String? {
    val s = start?.trim()?.takeIf { it.isNotEmpty() }
    val e = end?.trim()?.takeIf { it.isNotEmpty() }
    // When one side is missing, the other is returned alone; when both are missing, the result is
    // null.
    if (s == null || e == null) return s ?: e
    if (s.lowercase() == e.lowercase()) return s
    // A start value that already holds a range is shown as is.
    if (s.contains("\u2013") || s.contains("-")) return s
    return "$s \u2013 $e"
}
