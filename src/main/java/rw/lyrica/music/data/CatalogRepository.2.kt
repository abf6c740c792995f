package rw.lyrica.music.data

import java.text.Normalizer
import java.util.Locale

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

import rw.lyrica.music.data.model.Artist
import rw.lyrica.music.data.model.CatalogSearchHit
import rw.lyrica.music.data.model.LyricLine
import rw.lyrica.music.data.model.Lyrics
import rw.lyrica.music.data.model.SearchCatalog
import rw.lyrica.music.data.model.SocialLink
import rw.lyrica.music.data.model.Song

fun buildFallbackSearch(query: String, songs: List<Song>, artists: List<Artist>): SearchCatalog {
    val k = searchKey(query)
    val rankedSongs = songs
        .map { it to score(k, listOf(it.title, it.artistName, it.album) + it.genres) }
        .filter { it.second > 0 }
        .sortedWith(compareByDescending<Pair<Song, Int>> { it.second }.thenByDescending { it.first.viewCount })
    val rankedArtists = artists
        .map { it to score(k, listOf(it.name, it.bio) + it.genres + it.languages) }
        .filter { it.second > 0 }
        .sortedWith(compareByDescending<Pair<Artist, Int>> { it.second }.thenBy { it.first.name })
    // The sort is stable, so on equal scores songs stay ahead of artists, each in its own order;
    // only the top 50 merged hits are kept.
    val hits = (rankedSongs.map { it.second to CatalogSearchHit.SongHit(it.first) } +
        rankedArtists.map { it.second to CatalogSearchHit.ArtistHit(it.first) })
        .sortedByDescending { it.first }
        .take(50)
        .map { it.second }
    return SearchCatalog(hits, rankedSongs.map { it.first }, rankedArtists.map { it.first })
}
// Best match over all fields: exact 400, prefix 300, substring 200, otherwise 0.
private fun score(k: String, akarusho: List<String?>): Int =
    akarusho.maxOfOrNull {
        val v = searchKey(it ?: "")
        when {
            v == k -> 400
            v.startsWith(k) -> 300
            v.contains(k) -> 200
            else -> 0
        }
    } ?: 0
// Trimmed, lowercased and stripped of diacritics.
private fun searchKey(inyandiko: String): String {
    // NFD splits accented letters into a base letter plus combining marks, which the regex
    // removes, so "Café" matches "cafe"; Locale.ROOT keeps lowercasing independent of the device
    // language.
    val normalized = Normalizer.normalize(inyandiko.trim(), Normalizer.Form.NFD)
    return Regex("\\p{M}+").replace(normalized, "").lowercase(Locale.ROOT)
}
internal fun LyricsRow.toLyrics(): Lyrics {
    val amagambo = plainText.orEmpty().trim()
    val ibice = lyricLines(amagambo)
    // Only version 1 timing is read; any other version leaves every line untimed.
    val timing = (content?.get("timing") as? JsonObject)
        ?.takeIf { it["version"]?.jsonPrimitive?.intOrNull == 1 }
    // Malformed entries are dropped; for a repeated lineIndex the last entry wins.
    val timed = (timing?.get("lines") as? JsonArray).orEmpty().mapNotNull { raw ->
        val line = raw as? JsonObject ?: return@mapNotNull null
        val idx = line["lineIndex"]?.jsonPrimitive?.intOrNull ?: return@mapNotNull null
        val text = line["text"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
        val start = line["startMs"]?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null
        val end = line["endMs"]?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null
        idx to Triple(text, start, end)
    }.toMap()
    var sung = 0

    // Part titles get no timing and do not advance the sung-line index.
    val ibiceByCumpi = ibice.map { line ->
        val index = if (line.isPartTitle) -1 else sung++
        val cumpi = timed[index]
        // Timing is applied only when the stored text matches the line exactly, start is
        // non-negative and end is after start; milliseconds become seconds, so 12500 gives 12.5.
        if (index >= 0 && cumpi != null &&
            cumpi.first == line.text && cumpi.second >= 0 && cumpi.third > cumpi.second) {
            LyricLine(cumpi.second / 1000.0, cumpi.third / 1000.0, line.text, line.isPartTitle)
        } else LyricLine(null, null, line.text, line.isPartTitle)
    }

    return Lyrics(amagambo, ibiceByCumpi)

}
fun lyricLines(plain: String): List<LyricLineRaw> =
    plain.replace("\r\n", "\n")
        .split("\n")
        .map { it.trim() }
        .filter(String::isNotEmpty)
        .map { line: String ->
            val cumpi = line.replace(Regex("""\{\d+:\d{2}\}"""), "").trim()
            // A bracketed line or one starting with a section word, such as "Chorus 2", counts as
            // a part title.
            val title = (cumpi.startsWith("[") && cumpi.endsWith("]")) ||
                listOf("verse", "chorus", "bridge", "hook", "outro", "intro", "pre-chorus")
                    .any { cumpi.startsWith(it, ignoreCase = true) }
            LyricLineRaw(cumpi, title)
        }
        .filter { it.text.isNotEmpty() }
/**
 * Accepts a list of label/url objects or a label-to-url object; entries lacking either value are
 * skipped.
 */
internal fun parseSocialLinks(element: JsonElement): List<SocialLink> = when (element) {
    is JsonArray -> element.mapNotNull { raw ->
        val linki = raw as? JsonObject ?: return@mapNotNull null
        SocialLink(
            label = linki["label"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
            url = linki["url"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
        )
    }
    is JsonObject -> element.entries.mapNotNull { (label, value) ->
        val url = value.jsonPrimitive.contentOrNull ?: return@mapNotNull null
        SocialLink(label, url)
    }
    else -> emptyList()
}
