/*
 * Reads the song and artist catalog and turns raw rows into app models. Every table read goes
 * through select, which builds a PostgREST URL from a column list plus a filter lambda and decodes
 * the JSON list. inMode adds a region filter from the shared mode store on each call, so a mode
 * change affects the next query without any cache. Search prefers the remote worker and falls back
 * to local scoring. The top-level helpers parse lyrics text, timing and social links.
 */
package rw.lyrica.music.data

import java.text.Normalizer
import java.util.Locale

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

import rw.lyrica.music.data.model.Artist
import rw.lyrica.music.data.model.CatalogSearchHit
import rw.lyrica.music.data.model.HomeCatalog
import rw.lyrica.music.data.model.LyricLine
import rw.lyrica.music.data.model.Lyrics
import rw.lyrica.music.data.model.SearchCatalog
import rw.lyrica.music.data.model.SocialLink
import rw.lyrica.music.data.model.Song
import rw.lyrica.music.data.model.SongDetail
import rw.lyrica.music.data.network.AppConfig
import rw.lyrica.music.data.network.NetworkClient

/**
 * The default catalogMode and setCatalogMode make an implementation that does not override them
 * behave as a fixed "rwanda" catalog that ignores mode changes.
 */
interface CatalogRepository {
    suspend fun home(): HomeCatalog
    suspend fun artist(slug: String): Artist
    suspend fun song(slug: String): SongDetail
    suspend fun search(query: String): SearchCatalog
    suspend fun songsForArtist(artist: Artist): List<Song>
    fun catalogMode(): String = "rwanda"
    fun setCatalogMode(mode: String) = Unit
}

/**
 * The app's catalog: songs, artists and lyrics from Supabase's REST API ("$supabaseUrl/rest/v1/<table>"
 * with PostgREST query parameters, as in ApiEventsRepository), search from the recommendations
 * worker with a local fallback, and the catalog mode kept in the shared [modeStore].
 */
class SupabaseCatalogRepository(
    private val config: AppConfig,
    private val network: NetworkClient,
    private val modeStore: CatalogModeStore,
) : CatalogRepository {

    /**
     * Trending orders by play_count, new releases by release_date (undated songs last), and the
     * featured artists are those of the most-played songs, in that order.
     */
    override suspend fun home(): HomeCatalog {
        // trending and newReleases each make their own request, one after the other, with up to
        // HOME_LIMIT rows.
        val trending = songs { inMode().addQueryParameter("order", "play_count.desc").addQueryParameter("limit", "$HOME_LIMIT") }
        val newReleases = songs {
            inMode().addQueryParameter("order", "release_date.desc.nullslast").addQueryParameter("limit", "$HOME_LIMIT")
        }
        // This query has no limit. It reads the artist_id of every song in the mode by play count,
        // and distinct keeps the first and highest-ranked occurrence before the first 12 are
        // taken.
        val artistIds = select("songs", "artist_id", ArtistIdRow.serializer()) { inMode().addQueryParameter("order", "play_count.desc") }
            .mapNotNull { it.artistId }.distinct().take(HOME_LIMIT)
        val featured = if (artistIds.isEmpty()) emptyList() else {
            // Builds a filter such as in.("a1","b2"). The artists come back in table order, so
            // they are re-sorted by each id's position in artistIds.
            artists { addQueryParameter("id", artistIds.joinToString(",", "in.(", ")") { "\"$it\"" }) }
                .sortedBy { artistIds.indexOf(it.id) }
        }
        return HomeCatalog(trending, newReleases, featured)
    }

    override suspend fun artist(slug: String): Artist {
        val artist = artists { addQueryParameter("slug", "eq.$slug").addQueryParameter("limit", "1") }
            .firstOrNull() ?: throw NoSuchElementException("Artist not found: $slug")
        // social_links may be an array or an object, and parseSocialLinks turns either shape into
        // a list. A missing value gives an empty list.
        return artist.copy(socialLinks = artist.socialLinksRaw?.let(::parseSocialLinks).orEmpty())
    }

    /**
     * The lyrics record is embedded in the song row; PostgREST gives it as an object or a list.
     * The returned song no longer carries that raw record, only SongDetail.lyrics does.
     */
    override suspend fun song(slug: String): SongDetail {
        val song = songs("$SONG_COLUMNS,lyrics(plain_text,content)") {
            addQueryParameter("slug", "eq.$slug").addQueryParameter("limit", "1")
        }.firstOrNull() ?: throw NoSuchElementException("Song not found: $slug")
        // For an empty array, firstOrNull is null and the array itself is kept. It is not a
        // JsonObject, so the song comes back with null lyrics.
        val record = (song.lyrics as? JsonArray)?.firstOrNull() ?: song.lyrics
        val lyrics = (record as? JsonObject)?.let { network.json.decodeFromJsonElement(LyricsRow.serializer(), it).toLyrics() }
        return SongDetail(song.copy(lyrics = null), lyrics)
    }

    // Most-played first.
    override suspend fun songsForArtist(artist: Artist): List<Song> =
        songs { addQueryParameter("artist_id", "eq.${artist.id}").addQueryParameter("order", "play_count.desc") }

    /**
     * Asks the worker first; when it is not configured or fails, ranks the mode's songs and all artists locally.
     */
    override suspend fun search(query: String): SearchCatalog =
        try {
            // If recommendationsApiUrl cannot be parsed, toHttpUrl throws, and the catch below
            // runs the local fallback.
            workerSearch(query)
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not swallowed by the generic catch and
            // turned into a fallback search.
            throw e
        } catch (e: Exception) {
            // The fallback loads every song in the mode and every artist in one go, because the
            // filtering happens only in buildFallbackSearch. The select check is not caught here,
            // so an unconfigured Supabase still fails the search.
            buildFallbackSearch(query, songs { inMode() }, artists {})
        }

    override fun catalogMode(): String = modeStore.mode

    override fun setCatalogMode(mode: String) {
        // Stored as given, not normalized. inMode treats any value other than "rwanda" as
        // worldwide.
        modeStore.mode = mode
    }

    private suspend fun workerSearch(query: String): SearchCatalog {
        val url = "${config.recommendationsApiUrl}/v1/search".toHttpUrl().newBuilder()
            .addQueryParameter("q", query)
            .addQueryParameter("catalog_mode", modeStore.mode)
            .build()
        val request = Request.Builder().url(url).header("Accept", "application/json").get().build()
        val response = network.json.decodeFromString(WorkerSearchResponse.serializer(), network.execute(request))
        val songs = response.songs.map { it.toSong() }
        val artists = response.artists.map { it.toArtist() }
        // A top result naming no song or artist of this response is dropped.
        val topResults = response.topResults.mapNotNull { hit ->
            when (hit.entityType) {
                "song" -> songs.firstOrNull { it.id == hit.id }?.let { CatalogSearchHit.SongHit(it) }
                "artist" -> artists.firstOrNull { it.id == hit.id }?.let { CatalogSearchHit.ArtistHit(it) }
                else -> null
            }
        }
        return SearchCatalog(topResults, songs, artists, response.correction, response.suggestions)
    }

    // In "rwanda" mode only the songs of region rwanda; "worldwide" takes all.
    private fun HttpUrl.Builder.inMode() = apply { if (modeStore.mode == "rwanda") addQueryParameter("region", "eq.rwanda") }

    private suspend fun songs(columns: String = SONG_COLUMNS, filters: HttpUrl.Builder.() -> Unit): List<Song> =
        select("songs", columns, Song.serializer(), filters)

    private suspend fun artists(filters: HttpUrl.Builder.() -> Unit): List<Artist> =
        select("artists", ARTIST_COLUMNS, Artist.serializer(), filters)

    /**
     * Used by every catalog read. filters runs after select is added, so a filter can add order,
     * limit or eq and in conditions to the same URL.
     */
    private suspend fun <T> select(
        table: String,
        columns: String,
        serializer: KSerializer<T>,
        filters: HttpUrl.Builder.() -> Unit,
    ): List<T> {
        val base = config.supabaseUrl.trimEnd('/')
        check(base.startsWith("http")) { "Supabase not configured" }
        val url = "$base/rest/v1/$table".toHttpUrl().newBuilder()
            .addQueryParameter("select", columns)
            .apply(filters)
            .build()
        val request = Request.Builder().url(url)
            .header("apikey", config.supabaseKey)
            .header("Authorization", "Bearer ${config.supabaseKey}")
            .get()
            .build()
        // The body is decoded as a JSON list of T. A network or decoding failure propagates to the
        // caller.
        return network.json.decodeFromString(ListSerializer(serializer), network.execute(request))
    }

    private companion object {
        /**
         * Caps the trending, new-release and featured-artist lists on the home screen.
         */
        const val HOME_LIMIT = 12
        // Song's columns, with its artist summary embedded under "artist".
        const val SONG_COLUMNS = "id,slug,title,artist_id,album,primary_genre,secondary_genre,release_date,duration," +
            "preview_start_seconds,preview_duration_seconds,audio_url,cover_url,play_count,view_count,lyrics_video_url," +
            "artist:artists(id,name,slug)"
        /**
         * social_links is fetched as raw JSON and parsed in artist().
         */
        const val ARTIST_COLUMNS = "id,name,slug,bio,avatar_url,genres,languages,social_links"
    }
}

/**
 * Ranks the songs and artists already in memory against the query. Songs are scored on title,
 * artist name, album and genres, and artists on name, bio, genres and languages. Items that score
 * 0 are dropped. A blank query reduces to an empty key, which every field starts with, so
 * everything matches.
 */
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
    val hits = (rankedSongs.map { it.second to CatalogSearchHit.SongHit(it.first) } +
        rankedArtists.map { it.second to CatalogSearchHit.ArtistHit(it.first) })
        .sortedByDescending { it.first }
        .take(50)
        .map { it.second }
    return SearchCatalog(hits, rankedSongs.map { it.first }, rankedArtists.map { it.first })
}
// Best match over all fields: exact 400, prefix 300, substring 200, otherwise 0.
private fun score(k: String, fields: List<String?>): Int =
    fields.maxOfOrNull {
        // A null field becomes an empty key, which scores 400 for a blank query and 0 otherwise.
        val v = searchKey(it ?: "")
        when {
            // For the query "ubuntu", a title "Ubuntu" scores 400, "Ubuntu Nziza" scores 300 and
            // "Nziza Ubuntu" scores 200.
            v == k -> 400
            v.startsWith(k) -> 300
            v.contains(k) -> 200
            else -> 0
        }
    } ?: 0
// Trimmed, lowercased and stripped of diacritics.
private fun searchKey(text: String): String {
    val normalized = Normalizer.normalize(text.trim(), Normalizer.Form.NFD)
    // NFD splits "É" into "E" plus a combining mark, and the \p{M} regex removes the mark, so "
    // Élan " becomes "elan".
    return Regex("\\p{M}+").replace(normalized, "").lowercase(Locale.ROOT)
}
/**
 * Splits the plain text into lines and attaches start and end times from content.timing, but only
 * when that object has version 1. Entries that lack lineIndex, text, startMs or endMs are skipped.
 * With a duplicate lineIndex, toMap keeps the last one.
 */
internal fun LyricsRow.toLyrics(): Lyrics {
    val plain = plainText.orEmpty().trim()
    val rawLines = lyricLines(plain)
    val timing = (content?.get("timing") as? JsonObject)
        ?.takeIf { it["version"]?.jsonPrimitive?.intOrNull == 1 }
    val timed = (timing?.get("lines") as? JsonArray).orEmpty().mapNotNull { raw ->
        val line = raw as? JsonObject ?: return@mapNotNull null
        val idx = line["lineIndex"]?.jsonPrimitive?.intOrNull ?: return@mapNotNull null
        val text = line["text"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
        val start = line["startMs"]?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null
        val end = line["endMs"]?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null
        idx to Triple(text, start, end)
    }.toMap()
    // sung counts only non-title lines. For "[Chorus]", "Hello", "World" the indices are -1, 0 and
    // 1.
    var sung = 0

    // Part titles get no timing and do not advance the sung-line index.
    val lines = rawLines.map { line ->
        val index = if (line.isPartTitle) -1 else sung++
        val timedLine = timed[index]
        // Timing is used only when the timed text matches the line exactly, the start is not
        // negative, and the end is after the start. Otherwise the line gets null times.
        if (index >= 0 && timedLine != null &&
            timedLine.first == line.text && timedLine.second >= 0 && timedLine.third > timedLine.second) {
            // startMs and endMs are in milliseconds and are stored as seconds. For example, 1500
            // and 3200 become 1.5 and 3.2.
            LyricLine(timedLine.second / 1000.0, timedLine.third / 1000.0, line.text, line.isPartTitle)
        } else LyricLine(null, null, line.text, line.isPartTitle)
    }

    return Lyrics(plain, lines)

}
/**
 * Normalizes CRLF to LF, trims each line, drops blank lines and removes tokens like {1:23}. A line
 * becomes a part title when it is wrapped in brackets or starts with a section word such as
 * "Chorus", regardless of case.
 */
fun lyricLines(plain: String): List<LyricLineRaw> =
    plain.replace("\r\n", "\n")
        .split("\n")
        .map { it.trim() }
        .filter(String::isNotEmpty)
        .map { line: String ->
            val text = line.replace(Regex("""\{\d+:\d{2}\}"""), "").trim()
            val title = (text.startsWith("[") && text.endsWith("]")) ||
                listOf("verse", "chorus", "bridge", "hook", "outro", "intro", "pre-chorus")
                    .any { text.startsWith(it, ignoreCase = true) }
            LyricLineRaw(text, title)
        }
        .filter { it.text.isNotEmpty() }
/**
 * An array needs objects with both a label and a url, and elements missing either are dropped. An
 * object maps each key to its url, and entries whose value is JSON null are dropped. Any other
 * JSON gives an empty list.
 */
internal fun parseSocialLinks(element: JsonElement): List<SocialLink> = when (element) {
    is JsonArray -> element.mapNotNull { raw ->
        val link = raw as? JsonObject ?: return@mapNotNull null
        SocialLink(
            label = link["label"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
            url = link["url"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
        )
    }
    is JsonObject -> element.entries.mapNotNull { (label, value) ->
        val url = value.jsonPrimitive.contentOrNull ?: return@mapNotNull null
        SocialLink(label, url)
    }
    else -> emptyList()
}
