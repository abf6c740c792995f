// Stand-in for Lyrica's backends (Supabase REST, the Lyrica web API, the recommendations worker and
// the audio/artwork CDN): one HTTPS server on 127.0.0.1 answering from a sample data file
// (stubs/backend/data/catalog.json) plus per-user state kept in memory. Test scope only.
package rw.lyrica.stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.KeyStore
import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject

private typealias Q = List<Pair<String, String>>

class StubBackend(dataFile: File) : Closeable {
    companion object {
        const val SUPABASE_KEY = "stub-anon-key"
        private const val PASS = "changeit"

        /** Starts on the sample data (or the file named by the system property lyrica.stub.data). */
        fun startDefault(): StubBackend =
            StubBackend(File(System.getProperty("lyrica.stub.data") ?: "stubs/backend/data/catalog.json"))
    }

    private class Http(val status: Int, message: String) : Exception(message)

    private class UserState(val id: String, val email: String) {
        val likes = LinkedHashMap<String, String>()
        val saves = LinkedHashMap<String, String>()
        val follows = LinkedHashSet<String>()
        val stationLikes = LinkedHashSet<String>()
        var mode = "rwanda"
        var name: String? = null
        val telemetry = mutableListOf<JsonObject>()
    }

    private val secret = UUID.randomUUID().toString()
    private val server: HttpsServer
    val baseUrl: String
    private val tables: Map<String, List<JsonObject>>
    private val users = HashMap<String, UserState>()
    private val counts = HashMap<String, Int>()
    private val log = Collections.synchronizedList(mutableListOf<String>())
    private val audio = ConcurrentHashMap<Int, ByteArray>()
    private var serial = 0
    private val trustPath: String

    @Volatile var failAll: Boolean = false
    @Volatile var dropAudioAfterBytes: Long? = null
    val requests: List<String> get() = synchronized(log) { log.toList() }

    init {
        val dir = Files.createTempDirectory("lyrica-stub").toFile().apply { deleteOnExit() }
        val keys = File(dir, "server.p12").apply { deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val proc = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-keystore", keys.path,
            "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS,
        ).redirectErrorStream(true).start()
        val out = proc.inputStream.readBytes().decodeToString()
        check(proc.waitFor() == 0) { "keytool failed: $out" }
        val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, PASS.toCharArray()) } }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASS.toCharArray()) }.keyManagers, null, null)
        }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { handle(it) }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        // Started from a daemon thread so the dispatcher thread is a daemon too and never keeps the JVM alive.
        Thread { server.start() }.apply { isDaemon = true; start(); join() }
        baseUrl = "https://127.0.0.1:${server.address.port}"
        // The JVM trusts every stub started in it (even from other class loaders), through the standard
        // trust-store settings: a new store holds the earlier stub store's certificates and this one.
        val trust = File(dir, "trust.p12").apply { deleteOnExit() }
        trustPath = trust.path
        synchronized(System.getProperties()) {
            val earlier = System.getProperty("javax.net.ssl.trustStore")?.let(::File)
                ?.takeIf { it.isFile && System.getProperty("javax.net.ssl.trustStorePassword") == PASS }
            val trusted = KeyStore.getInstance("PKCS12").apply { earlier?.inputStream().use { load(it, PASS.toCharArray()) } }
            trusted.setCertificateEntry("stub-${server.address.port}", store.getCertificate("stub"))
            trust.outputStream().use { trusted.store(it, PASS.toCharArray()) }
            trustSettings(trust.path).forEach { (k, v) -> System.setProperty(k, v) }
        }
        val text = dataFile.readText().replace("{base}", baseUrl).replace(Regex("""\{date([+-]\d+)\}""")) {
            LocalDate.now(ZoneOffset.UTC).plusDays(it.groupValues[1].toLong()).toString()
        }
        tables = Json.parseToJsonElement(text).jsonObject.filterValues { it is JsonArray }
            .mapValues { (_, v) -> (v as JsonArray).map { it.jsonObject } }
    }

    private fun trustSettings(path: String) = mapOf(
        "javax.net.ssl.trustStore" to path, "javax.net.ssl.trustStorePassword" to PASS, "javax.net.ssl.trustStoreType" to "PKCS12",
    )

    /** Every system property the app needs: AppConfig's, the Clerk stub's secret and the trust store. */
    fun appSettings(): Map<String, String> = mapOf(
        "lyrica.lyricaApiUrl" to baseUrl,
        "lyrica.recommendationsApiUrl" to baseUrl,
        "lyrica.supabaseUrl" to baseUrl,
        "lyrica.supabaseKey" to SUPABASE_KEY,
        "lyrica.primaryBackendUrl" to "$baseUrl/",
        "lyrica.fallbackBaseUrl" to "$baseUrl/fallback/",
        "clerk.stub.secret" to secret,
    ) + trustSettings(System.getProperty("javax.net.ssl.trustStore") ?: trustPath)

    /** Forgets per-user state, counts and the request log; clears failAll and dropAudioAfterBytes. */
    fun reset() {
        synchronized(this) { users.clear(); counts.clear() }
        log.clear()
        failAll = false
        dropAudioAfterBytes = null
    }

    override fun close() = server.stop(0)

    // ---- HTTP plumbing ----

    private fun handle(ex: HttpExchange) {
        try {
            val uri = ex.requestURI
            log += "${ex.requestMethod} ${uri.rawPath}${uri.rawQuery?.let { "?$it" } ?: ""}"
            if (failAll) return send(ex, 500, """{"error":"stub failAll"}""")
            if (uri.rawPath.startsWith("/media/")) return media(ex, uri.rawPath)
            val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                .map { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
            val body = ex.requestBody.readBytes().decodeToString()
            val seg = uri.rawPath.trim('/').split('/').map(::decode)
            val result = synchronized(this) { route(ex.requestMethod, seg, query, body, ex.requestHeaders) }
            send(ex, 200, result.toString())
        } catch (e: Http) {
            send(ex, e.status, obj("error" to e.message).toString())
        } catch (e: Exception) {
            runCatching { send(ex, 500, obj("error" to e.toString()).toString()) }
        } finally {
            ex.close()
        }
    }

    private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

    private fun send(ex: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray()
        ex.responseHeaders["Content-Type"] = "application/json"
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { it.first to json(it.second) })

    private fun json(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is List<*> -> JsonArray(v.map(::json))
        else -> JsonPrimitive(v.toString())
    }

    private fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.n(k: String) = (this[k] as? JsonPrimitive)?.doubleOrNull ?: 0.0
    private fun JsonObject.list(k: String) = (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
    private fun Q.param(k: String) = firstOrNull { it.first == k }?.second

    private fun parse(body: String): JsonObject =
        runCatching { Json.parseToJsonElement(body).jsonObject }.getOrElse { throw Http(400, "Invalid JSON body") }

    private fun user(h: Headers, required: Boolean = true): UserState? {
        val parts = h.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()?.split('.')
        if (parts == null || parts.size != 3 || parts[0] != "stub" || sign(parts[1]) != parts[2]) {
            if (required) throw Http(401, "Unauthorized") else return null
        }
        val (id, email) = String(Base64.getUrlDecoder().decode(parts[1])).split('\n', limit = 2)
        return users.getOrPut(id) { UserState(id, email) }
    }

    private fun sign(payload: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(payload.toByteArray()))
    }

    private fun route(method: String, seg: List<String>, q: Q, body: String, h: Headers): JsonElement {
        val at = "$method /${seg.joinToString("/")}"
        return when {
            // Only GET reaches the table handler. A POST, PATCH or DELETE on /rest/v1, which
            // PostgREST serves, ends in the 404 below.
            seg.size == 3 && seg[0] == "rest" && seg[1] == "v1" && method == "GET" -> {
                if (h.getFirst("apikey") != SUPABASE_KEY) throw Http(401, "Invalid API key")
                postgrest(seg[2], q)
            }
            seg.firstOrNull() == "api" -> api(method, seg.drop(1), q, body, h)
            at == "GET /v1/recommendations" -> recommendations(user(h)!!, q)
            at == "POST /v1/mix" -> mix(user(h)!!, parse(body))
            at == "GET /v1/search" -> search(q.param("q").orEmpty(), q.param("catalog_mode") ?: "worldwide")
            // The fallback events backend only acknowledges, so one view is not counted twice.
            at == "POST /fallback/api/analytics/play" -> obj("success" to true)
            else -> throw Http(404, "No route for $at")
        }
    }

    // ---- Catalog data with live counts ----

    private fun rows(t: String): List<JsonObject> = tables[t].orEmpty().map { r ->
        val id = r.s("id") ?: return@map r
        val extra = HashMap<String, JsonElement>()
        fun add(k: String, n: Int) { if (k in r) extra[k] = JsonPrimitive(r.n(k).toInt() + n) }
        add("play_count", counts["$t:$id:play"] ?: 0)
        add("view_count", counts["$t:$id:view"] ?: 0)
        add("like_count", users.values.count { id in it.stationLikes })
        add("followers_count", users.values.count { id in it.follows })
        JsonObject(r + extra)
    }

    private fun find(t: String, idOrSlug: String?) = rows(t).firstOrNull { it.s("id") == idOrSlug || it.s("slug") == idOrSlug }
        ?: throw Http(404, "Not found in $t: $idOrSlug")

    private fun inMode(song: JsonObject, mode: String) = mode == "worldwide" || song.s("region") == "rwanda"

    private fun song(r: JsonObject): JsonObject {
        val artist = tables["artists"].orEmpty().firstOrNull { it.s("id") == r.s("artist_id") }
        return JsonObject(r + mapOf(
            "artist" to (artist?.let { obj("id" to it.s("id"), "name" to it.s("name"), "slug" to it.s("slug")) } ?: JsonNull),
            "hasLyrics" to JsonPrimitive(tables["lyrics"].orEmpty().any { it.s("song_id") == r.s("id") }),
        ))
    }

    private fun bump(key: String) { counts[key] = (counts[key] ?: 0) + 1 }

    private fun nextId(prefix: String) = "$prefix-${++serial}"

    // ---- Supabase REST (PostgREST subset) ----

    private fun postgrest(table: String, q: Q): JsonArray {
        if (table !in tables) throw Http(404, "relation \"public.$table\" does not exist")
        var rows = rows(table)
        val columns = rows.flatMap { it.keys }.toSet()
        var select = "*"; var order: String? = null; var limit = Int.MAX_VALUE; var offset = 0
        for ((k, v) in q) when (k) {
            "select" -> select = v
            "order" -> order = v
            "limit" -> limit = v.toIntOrNull() ?: throw Http(400, "bad limit")
            "offset" -> offset = v.toIntOrNull() ?: throw Http(400, "bad offset")
            "or" -> rows = rows.filter { r -> splitTop(v.removePrefix("(").removeSuffix(")")).any { test(r, it.substringBefore('.'), it.substringAfter('.'), columns) } }
            else -> rows = rows.filter { test(it, k, v, columns) }
        }
        order?.let { rows = rows.sortedWith(ordering(it)) }
        return JsonArray(rows.drop(offset).take(limit).map { project(table, it, select) })
    }

    private fun test(r: JsonObject, col: String, expr: String, columns: Set<String>): Boolean {
        if (col !in columns) throw Http(400, "column $col does not exist")
        if (expr.startsWith("not.")) return !test(r, col, expr.removePrefix("not."), columns)
        val op = expr.substringBefore('.', "")
        val v = expr.substringAfter('.')
        val s = r.s(col)
        // Only eq, gte, ilike, in and is are understood. Operators PostgREST also serves, such as
        // neq, gt, lt, lte or like, get a 400 here.
        return when (op) {
            "eq" -> s != null && cmp(s, v) == 0
            "gte" -> s != null && cmp(s, v) >= 0
            "ilike" -> s != null && Regex(v.split('*', '%').joinToString(".*") { Regex.escape(it) }, RegexOption.IGNORE_CASE).matches(s)
            "in" -> s != null && splitTop(v.removePrefix("(").removeSuffix(")")).any { cmp(s, it.trim('"')) == 0 }
            "is" -> if (v == "null") s == null else s == v
            else -> throw Http(400, "failed to parse filter ($col=$expr)")
        }
    }

    // PostgREST compares by column type. Here two values that both parse as numbers compare
    // numerically, and any other pair compares as strings, so "10" is above "9" but "10a" is below
    // "9".
    private fun cmp(a: String, b: String): Int {
        val x = a.toDoubleOrNull(); val y = b.toDoubleOrNull()
        return if (x != null && y != null) x.compareTo(y) else a.compareTo(b)
    }

    /** Splits on commas outside parentheses and quotes. */
    private fun splitTop(s: String): List<String> {
        val out = mutableListOf<String>(); var depth = 0; var quoted = false; val cur = StringBuilder()
        for (c in s) {
            when {
                c == '"' -> quoted = !quoted
                !quoted && c == '(' -> depth++
                !quoted && c == ')' -> depth--
                !quoted && depth == 0 && c == ',' -> { out += cur.toString().trim(); cur.clear(); continue }
            }
            cur.append(c)
        }
        if (cur.isNotBlank()) out += cur.toString().trim()
        return out
    }

    private fun ordering(spec: String): Comparator<JsonObject> = splitTop(spec).map { term ->
        val p = term.split('.')
        val desc = "desc" in p
        val nullsFirst = if ("nullsfirst" in p) true else if ("nullslast" in p) false else desc
        Comparator<JsonObject> { a, b ->
            val x = a.s(p[0]); val y = b.s(p[0])
            when {
                x == null && y == null -> 0
                x == null -> if (nullsFirst) -1 else 1
                y == null -> if (nullsFirst) 1 else -1
                else -> cmp(x, y).let { if (desc) -it else it }
            }
        }
    }.reduce { a, b -> a.then(b) }

    /** Applies a select list: columns, alias:column, and embedded alias:table(select) by foreign key. */
    private fun project(table: String, r: JsonObject, select: String): JsonObject {
        val out = LinkedHashMap<String, JsonElement>()
        for (item in splitTop(select)) {
            val paren = item.indexOf('(')
            // A ::type cast is dropped and the value is returned as stored, where PostgREST would
            // cast it.
            val head = (if (paren < 0) item else item.substring(0, paren)).substringBefore("::")
            val alias = if (':' in head) head.substringBefore(':') else head.substringBefore('!')
            // Text after ! (a hint such as !inner in PostgREST) is discarded, so !inner does not
            // drop rows that have no match.
            val name = head.substringAfter(':').substringBefore('!')
            if (paren < 0) {
                if (name == "*") out.putAll(r) else out[alias] = r[name] ?: throw Http(400, "column $table.$name does not exist")
                continue
            }
            val inner = item.substring(paren + 1, item.lastIndexOf(')'))
            val other = rows(name)
            // Links are found by name, not by foreign keys as in PostgREST: the embedded table's
            // name minus a trailing s, plus _id. For example, artists(...) from songs reads the
            // song's artist_id, and songs(...) from artists collects the songs whose artist_id
            // equals the artist's id.
            val fk = name.removeSuffix("s") + "_id"
            val back = table.removeSuffix("s") + "_id"
            out[alias] = when {
                fk in r -> other.firstOrNull { it.s("id") == r.s(fk) }?.let { project(name, it, inner) } ?: JsonNull
                other.any { back in it } -> JsonArray(other.filter { it.s(back) == r.s("id") }.map { project(name, it, inner) })
                else -> throw Http(400, "Could not find a relationship between '$table' and '$name'")
            }
        }
        return JsonObject(out)
    }

    // ---- Lyrica web API ----

    private fun api(method: String, seg: List<String>, q: Q, body: String, h: Headers): JsonElement {
        val path = seg.joinToString("/")
        if (seg.firstOrNull() == "stations") {
            val viewer = user(h, required = false)
            val mode = q.param("catalog_mode") ?: viewer?.mode ?: "rwanda"
            if (seg.size == 1 && method == "GET") return stations(viewer, mode, q)
            val st = find("stations", seg.getOrNull(1))
            val id = st.s("id")!!
            return when ("$method ${seg.getOrNull(2).orEmpty()}") {
                "GET " -> obj("station" to station(st, viewer, mode))
                "GET songs" -> stationSongs(id, mode).let {
                    obj("station_id" to id, "name" to st.s("name"), "slug" to st.s("slug"), "cover_url" to st.s("cover_url"),
                        "song_count" to it.size, "songs" to it.map(::song))
                }
                "POST play", "POST view" -> { bump("stations:$id:${seg[2]}"); obj("success" to true, "station_id" to id) }
                "POST like" -> {
                    val u = user(h)!!
                    if (!u.stationLikes.remove(id)) u.stationLikes += id
                    obj("success" to true, "station_id" to id, "is_liked" to (id in u.stationLikes), "like_count" to find("stations", id).n("like_count").toInt())
                }
                else -> throw Http(404, "No route for $method /api/$path")
            }
        }
        if (path == "analytics/play" && method == "POST") {
            val e = parse(body)
            val id = find("songs", e.s("songId") ?: throw Http(400, "songId is required")).s("id")
            bump("songs:$id:${if (e.s("eventType") == "view") "view" else "play"}")
            return obj("success" to true)
        }
        val u = user(h)!!
        return when ("$method $path") {
            "GET library/likes" -> obj("liked" to (q.param("songId") in u.likes))
            "POST library/likes" -> obj("liked" to toggle(u.likes, find("songs", parse(body).s("songId")).s("id")!!))
            "GET library/saves" -> obj("saved" to (q.param("songId") in u.saves))
            "POST library/saves" -> obj("saved" to toggle(u.saves, find("songs", parse(body).s("songId")).s("id")!!))
            "GET library/followed-artists", "POST library/followed-artists" -> {
                val artist = find("artists", if (method == "GET") q.param("artistId") else parse(body).s("artistId"))
                val id = artist.s("id")!!
                if (method == "POST" && !u.follows.remove(id)) u.follows += id
                obj("following" to (id in u.follows), "followersCount" to find("artists", id).n("followers_count").toInt())
            }
            "GET library/summary" -> obj(
                "profile" to obj("id" to u.id, "clerk_user_id" to u.id, "name" to u.name, "email" to u.email, "avatar_url" to null),
                "counts" to obj("likes" to u.likes.size, "saves" to u.saves.size, "playlists" to rows("playlists").size),
                "likedSongs" to entries(u.likes), "savedSongs" to entries(u.saves),
                // The sample playlists are shared: every user sees them.
                "playlists" to rows("playlists").map { p ->
                    JsonObject(p + ("items" to json(tables["playlist_items"].orEmpty().filter { it.s("playlist_id") == p.s("id") }
                        .sortedBy { it.n("position") }.map { obj("position" to it.n("position").toInt(), "created_at" to it.s("created_at"), "song" to librarySong(it.s("song_id")!!)) })))
                },
            )
            "GET user/catalog-mode" -> obj("mode" to u.mode)
            "PATCH user/catalog-mode" -> {
                u.mode = if (parse(body).s("mode") == "worldwide") "worldwide" else "rwanda"
                obj("mode" to u.mode)
            }
            "POST user/set-name" -> {
                u.name = parse(body).s("name")?.trim()?.takeIf { it.isNotEmpty() } ?: throw Http(400, "Name is required")
                obj("success" to true, "name" to u.name)
            }
            "POST personalization/playback" -> {
                val e = parse(body)
                find("songs", e.s("songId") ?: throw Http(400, "songId is required"))
                if (u.telemetry.none { it.s("eventId") == e.s("eventId") }) u.telemetry += e
                obj("success" to true)
            }
            else -> throw Http(404, "No route for $method /api/$path")
        }
    }

    private fun toggle(set: LinkedHashMap<String, String>, id: String): Boolean {
        if (set.remove(id) != null) return false
        set[id] = Instant.now().toString()
        return true
    }

    private fun entries(set: Map<String, String>) = set.entries.reversed().map { (id, at) -> obj("created_at" to at, "song" to librarySong(id)) }

    private fun librarySong(id: String) = song(find("songs", id)).let { s ->
        obj("id" to id, "title" to s.s("title"), "slug" to s.s("slug"), "cover_url" to s.s("cover_url"), "artist" to s["artist"])
    }

    private fun stationSongs(id: String, mode: String) = tables["station_songs"].orEmpty().filter { it.s("station_id") == id }
        .sortedBy { it.n("position") }.map { find("songs", it.s("song_id")) }.filter { inMode(it, mode) }

    private fun station(st: JsonObject, viewer: UserState?, mode: String) = JsonObject(st + mapOf(
        "is_liked" to JsonPrimitive(viewer?.stationLikes?.contains(st.s("id")) == true),
        "song_count" to JsonPrimitive(stationSongs(st.s("id")!!, mode).size),
    ))

    private fun stations(viewer: UserState?, mode: String, q: Q): JsonObject {
        val sort = q.param("sort") ?: "trending"
        val limit = (q.param("limit")?.toIntOrNull() ?: 20).coerceIn(1, 100)
        val offset = (q.param("offset")?.toIntOrNull() ?: 0).coerceAtLeast(0)
        val search = q.param("search")?.lowercase()
        val matching = rows("stations")
            .filter { stationSongs(it.s("id")!!, mode).isNotEmpty() }
            .filter { search == null || "${it.s("name")} ${it.s("description")}".lowercase().contains(search) }
            .sortedWith(when (sort) {
                "popular" -> compareByDescending<JsonObject> { it.n("play_count") }
                "recent" -> compareByDescending<JsonObject> { it.s("created_at") }
                // Trending weighs likes above plays and views.
                else -> compareByDescending<JsonObject> { it.n("play_count") + it.n("view_count") + 3 * it.n("like_count") }
            }.thenBy { it.s("name") })
        return obj("stations" to matching.drop(offset).take(limit).map { station(it, viewer, mode) },
            "total" to matching.size, "sort" to sort, "limit" to limit, "offset" to offset)
    }

    // ---- Recommendations worker ----

    /** How much the user's likes, saves, follows and listening point at this song's genres and artist. */
    private fun affinity(u: UserState, s: JsonObject): Double {
        val heard = (u.likes.keys + u.saves.keys + u.telemetry.mapNotNull { it.s("songId") })
            .mapNotNull { id -> tables["songs"].orEmpty().firstOrNull { it.s("id") == id } }
        val artists = heard.mapNotNull { it.s("artist_id") } + u.follows
        return genres(s).sumOf { g -> heard.count { g in genres(it) }.toDouble() } + 2.0 * artists.count { it == s.s("artist_id") }
    }

    private fun genres(s: JsonObject) = listOfNotNull(s.s("primary_genre"), s.s("secondary_genre")).filter { it.isNotBlank() && it != "Other" }

    private fun recommendations(u: UserState, q: Q): JsonObject {
        val mode = q.param("catalog_mode") ?: u.mode
        val count = (q.param("count")?.toIntOrNull() ?: 10).coerceIn(1, 50)
        val ranked = rows("songs").filter { inMode(it, mode) }
            .sortedWith(compareByDescending<JsonObject> { affinity(u, it) }.thenByDescending { it.n("play_count") }.thenBy { it.s("id") })
        return obj("recommendationId" to nextId("rec"), "source" to "supabase_fallback", "songs" to ranked.take(count).map(::song))
    }

    private fun mix(u: UserState, req: JsonObject): JsonObject {
        val mode = req.s("catalogMode") ?: u.mode
        val count = (req.n("count").toInt().takeIf { it > 0 } ?: 10).coerceIn(1, 20)
        val seed = rows("songs").firstOrNull { it.s("id") == req.s("seedSongId") }
        val excluded = req.list("excludeSongIds").toSet()
        val recent = req.list("recentSongIds").toSet()
        val pool = rows("songs").filter { inMode(it, mode) && it.s("id") != req.s("currentSongId") }
        var fresh = pool.filter { it.s("id") !in excluded && it.s("id") !in recent }
        // Every song has been handed out: start a new cycle, still avoiding the recent ones.
        val cycleReset = fresh.isEmpty()
        if (cycleReset) fresh = pool.filter { it.s("id") !in recent }.ifEmpty { pool }
        fun similarity(s: JsonObject) = seed?.let { sd ->
            genres(s).count { it in genres(sd) } * 3.0 + if (s.s("artist_id") == sd.s("artist_id")) 2.0 else 0.0
        } ?: 0.0
        val ranked = fresh.sortedWith(compareByDescending<JsonObject> { similarity(it) + affinity(u, it) }
            .thenByDescending { it.n("play_count") }.thenBy { it.s("id") })
        return obj("mixId" to (req.s("mixId") ?: nextId("mix")), "recommendationId" to nextId("rec"), "source" to "supabase_fallback",
            "cycleReset" to cycleReset, "songs" to ranked.take(count).map(::song))
    }

    private fun key(s: String?) = Regex("\\p{M}+").replace(Normalizer.normalize(s.orEmpty().trim(), Normalizer.Form.NFD), "").lowercase()

    private fun score(q: String, fields: List<String?>) = fields.maxOfOrNull {
        val v = key(it)
        when { v.isEmpty() -> 0; v == q -> 400; v.startsWith(q) -> 300; v.contains(q) -> 200; else -> 0 }
    } ?: 0

    private fun search(query: String, mode: String): JsonObject {
        val k = key(query)
        if (k.isEmpty()) return obj()
        val songs = rows("songs").filter { inMode(it, mode) }.map { s ->
            val artist = tables["artists"].orEmpty().firstOrNull { it.s("id") == s.s("artist_id") }
            s to score(k, listOf(s.s("title"), artist?.s("name"), s.s("album")) + genres(s))
        }.filter { it.second > 0 }.sortedByDescending { it.second }
        val artists = rows("artists").map { a -> a to score(k, listOf(a.s("name")) + a.list("genres")) }
            .filter { it.second > 0 }.sortedByDescending { it.second }
        val hits = (songs.map { Triple("song", it.first, it.second) } + artists.map { Triple("artist", it.first, it.second) })
            .sortedByDescending { it.third }
        return obj(
            "topResults" to hits.take(5).map { obj("entityType" to it.first, "id" to it.second.s("id")) },
            "songs" to songs.take(20).map { song(it.first) },
            "artists" to artists.take(20).map { it.first },
            // Names that equal or start with the query, offered as completions.
            "suggestions" to hits.filter { it.third >= 300 }.take(5).map {
                obj("id" to it.second.s("id"), "label" to (it.second.s("title") ?: it.second.s("name")), "entityType" to it.first, "score" to it.third / 400.0)
            },
        )
    }

    // ---- Media files ----

    private fun media(ex: HttpExchange, path: String) {
        val url = baseUrl + path
        val bytes = when {
            path.startsWith("/media/audio/") -> tables["songs"].orEmpty().firstOrNull { it.s("audio_url") == url }
                ?.let { s -> s.n("duration").toInt().coerceIn(1, 600).let { audio.getOrPut(it) { silentMp3(it) } } }
            path.startsWith("/media/art/") && tables.values.any { t -> t.any { r -> r.values.any { (it as? JsonPrimitive)?.contentOrNull == url } } } -> png(path)
            else -> null
        } ?: return send(ex, 404, """{"error":"no such file"}""")
        val total = bytes.size.toLong()
        var start = 0L; var end = total - 1; var status = 200
        Regex("""bytes=(\d*)-(\d*)""").matchEntire(ex.requestHeaders.getFirst("Range")?.trim().orEmpty())?.let { m ->
            val (a, b) = m.destructured
            if (a.isEmpty()) start = (total - (b.toLongOrNull() ?: 0)).coerceAtLeast(0) else { start = a.toLong(); if (b.isNotEmpty()) end = minOf(b.toLong(), total - 1) }
            if (start >= total || start > end) {
                ex.responseHeaders["Content-Range"] = "bytes */$total"
                return send(ex, 416, "")
            }
            status = 206
            ex.responseHeaders["Content-Range"] = "bytes $start-$end/$total"
        }
        ex.responseHeaders["Content-Type"] = if (path.endsWith(".png")) "image/png" else "audio/mpeg"
        ex.responseHeaders["Accept-Ranges"] = "bytes"
        val length = end - start + 1
        ex.sendResponseHeaders(status, length)
        val cut = if (path.startsWith("/media/audio/")) synchronized(this) { dropAudioAfterBytes.also { dropAudioAfterBytes = null } } else null
        ex.responseBody.write(bytes, start.toInt(), minOf(length, cut ?: length).toInt())
        ex.responseBody.flush()
        // Closing short of the announced length drops the connection, as a cut download would.
        ex.close()
    }

    /** MPEG-1 Layer III, 128 kbit/s, 44.1 kHz mono: frames with empty side info decode as silence. */
    private fun silentMp3(seconds: Int): ByteArray {
        val frames = (seconds * 44100 + 1151) / 1152
        val out = ByteArray(frames * 417)
        for (i in 0 until frames) {
            out[i * 417] = 0xFF.toByte(); out[i * 417 + 1] = 0xFB.toByte(); out[i * 417 + 2] = 0x90.toByte(); out[i * 417 + 3] = 0xC4.toByte()
        }
        return out
    }

    private fun png(path: String): ByteArray {
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color(path.hashCode() and 0xFFFFFF); fillRect(0, 0, 64, 64); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}
