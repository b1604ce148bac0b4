/*
 * STAND-IN, not the real panel. One small HTTP server on 127.0.0.1 that plays both servers the
 * app talks to and that can't be had here:
 *  - the IPTV panel: /api/android/NAME.php (with /api/smarttv/NAME.php aliases), as data/PanelApi.kt sends
 *    and reads them;
 *  - the provider that bridge mode talks to: player_api.php and the media paths
 *    /{live|movie|series}/{user}/{pass}/{id}.{ext}.
 * Accounts, branding and catalog come from stubs/panel-data.json. Media are served as silent WAV
 * audio of the item's length, so a player can open them; images are solid PNG squares; the
 * update download is a plain ZIP that is not a signed APK.
 * Start: see README ("The stand-in panel").
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

class PanelStandIn(dataText: String, port: Int) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val base = "http://127.0.0.1:${server.address.port}"
    /** "{base}" in the data stands for this server's address. */
    private val data = JSONObject(dataText.replace("{base}", base))
    private val catalog = data.getJSONObject("catalog")
    private val providers = data.getJSONObject("providers")

    /** token -> panel session. */
    private val sessions = ConcurrentHashMap<String, Session>()
    private val trialDevices = ConcurrentHashMap.newKeySet<String>()
    val heartbeats = CopyOnWriteArrayList<JSONObject>()

    private class Session(val provider: String, val username: String)

    private class Reply(
        val status: Int,
        val body: ByteArray,
        val type: String = "application/json; charset=utf-8",
        val contentRange: String? = null,
        val length: Long = body.size.toLong(),
        val writer: ((OutputStream) -> Unit)? = null,
    )

    init {
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start(): PanelStandIn = apply { server.start() }

    private fun handle(ex: HttpExchange) {
        val query = parseQuery(ex.requestURI.rawQuery)
        val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (raw.isBlank()) JSONObject() else JSONObject(raw)
        val reply = runCatching { route(ex.requestURI.path, query, body, ex.requestHeaders.getFirst("Range")) }
            .getOrElse { json(500, fail("Erro no painel: ${it.message}")) }
        reply.contentRange?.let { ex.responseHeaders.add("Content-Range", it) }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.length == 0L) -1 else reply.length)
        // A player may hang up before the end of a long stream.
        runCatching { reply.writer?.invoke(ex.responseBody) ?: ex.responseBody.write(reply.body) }
    }

    private fun route(path: String, q: Map<String, String>, body: JSONObject, range: String?): Reply {
        media.matchEntire(path)?.let { m ->
            val (kind, user, pass, id, ext) = m.destructured
            val account = bridgeAccount(user, pass) ?: return json(401, fail("Acesso negado."))
            if (isPast(account.optString("expires_at"))) return json(403, fail("Lista vencida."))
            return wav(kind, id, ext, range)
        }
        panelMedia.matchEntire(path)?.let { m ->
            val (kind, token, id, ext) = m.destructured
            sessions[token] ?: return json(401, fail("Sessao invalida."))
            return wav(kind, id, ext, range)
        }
        if (path.startsWith("/img/")) return Reply(200, png(path), "image/png")
        if (path.startsWith("/downloads/")) return Reply(200, updatePackage(), "application/vnd.android.package-archive")
        if (path == "/player_api.php") return providerApi(q)
        val name = path.removePrefix("/api/android/").removePrefix("/api/smarttv/")
        when (name) {
            "app-config.php" -> return json(200, config(body.optString("provider_code")).put("success", true))
            "login.php" -> return login(body)
            "create-trial.php" -> return createTrial(body)
        }
        val token = q["token"] ?: body.optString("token")
        val session = sessions[token] ?: return json(401, fail("Sessao invalida. Entre novamente."))
        if (name.endsWith("categories.php") && providers.getJSONObject(session.provider).optBoolean("no_content")) {
            return items(JSONArray())
        }
        return when (name) {
            "heartbeat.php" -> {
                heartbeats.add(body)
                println("stand-in heartbeat: ${session.username} ${body.optString("content_type")} " +
                    "'${body.optString("content_title")}' at ${body.optLong("position_ms")} ms")
                json(200, JSONObject().put("success", true))
            }
            "home.php" -> json(200, JSONObject().put("success", true).put("username", session.username)
                .put("expires_at", account(session.provider, session.username)?.optString("expires_at").orEmpty()))
            "live-categories.php" -> items(catalog.getJSONArray("live_categories"))
            "live-streams.php" -> items(byCategory("live_streams", q["category_id"]))
            "vod-categories.php" -> items(catalog.getJSONArray("vod_categories"))
            "vod-movies.php" -> items(byCategory("movies", q["category_id"], ::movieRow))
            "vod-search.php" -> items(search("movies", q, ::movieRow))
            "series-categories.php" -> items(catalog.getJSONArray("series_categories"))
            "series-list.php" -> items(byCategory("series", q["category_id"], ::seriesRow))
            "series-search.php" -> items(search("series", q, ::seriesRow))
            "vod-info.php" -> vodInfo(q["stream_id"])?.let { json(200, it.put("success", true)) }
                ?: json(200, fail("Filme nao encontrado."))
            "vod-cast.php" -> catalog.getJSONObject("cast_lookup").optJSONArray(q["title"].orEmpty())
                ?.let { json(200, JSONObject().put("success", true).put("cast", it)) }
                ?: json(200, fail("Elenco nao encontrado."))
            "series-info.php" -> seriesInfo(q["series_id"])?.let { json(200, it.put("success", true)) }
                ?: json(200, fail("Serie nao encontrada."))
            "epg.php" -> json(200, epg(q["stream_id"], q["epg_channel_id"], 4).put("success", true))
            "play.php" -> playUrl("live", token, q["stream_id"], q[""])
            "vod-play.php" -> playUrl("movie", token, q["stream_id"], q[""])
            "series-play.php" -> playUrl("series", token, q["episode_id"], q[""])
            else -> json(404, fail("Rota desconhecida: $path"))
        }
    }

    // ---------------- panel ----------------

    private fun config(providerCode: String): JSONObject {
        val out = JSONObject(data.getJSONObject("app_config").toString())
        providers.optJSONObject(providerCode)?.optJSONObject("config")?.let { extra ->
            extra.keys().forEach { out.put(it, extra.get(it)) }
        }
        return out
    }

    private fun login(body: JSONObject): Reply {
        val code = body.optString("provider_code").trim()
        val provider = providers.optJSONObject(code) ?: return json(404, fail("Provedor '$code' nao encontrado."))
        val user = body.optString("username").trim()
        val bridge = provider.optString("mode") == "bridge"
        // In bridge mode the panel does not hold the accounts: the app checks them at the provider.
        val account = account(code, user)
        if (!bridge && (account == null || account.optString("password") != body.optString("password"))) {
            return json(401, fail("Usuario ou senha invalidos."))
        }
        val token = UUID.randomUUID().toString()
        sessions[token] = Session(code, user)
        val out = config(code).put("success", true).put("token", token).put("message", "Login realizado.")
            .put("provider_login_mode", if (bridge) "bridge" else "server")
        if (bridge) out.put("dns_base_url", base) else out.put("expires_at", account!!.optString("expires_at"))
        return json(200, out)
    }

    private fun createTrial(body: JSONObject): Reply {
        val code = body.optString("provider_code").trim()
        val provider = providers.optJSONObject(code)
        val trial = provider?.optJSONObject("trial")
        if (trial == null || !trial.optBoolean("enabled")) return json(200, JSONObject().put("status", "disabled"))
        if (!trialDevices.add(code + "|" + body.optString("device_id"))) {
            return json(200, JSONObject().put("status", "blocked"))
        }
        val user = "teste" + (10000..99999).random()
        val pass = UUID.randomUUID().toString().take(8)
        val expires = format(Date(System.currentTimeMillis() + trial.optLong("hours", 4) * 3_600_000L))
        provider.getJSONArray("accounts").put(
            JSONObject().put("username", user).put("password", pass).put("expires_at", expires),
        )
        return json(200, JSONObject().put("success", true).put("username", user).put("password", pass)
            .put("provider_code", code).put("expires_at", expires).put("message", "Teste gerado com sucesso."))
    }

    private fun playUrl(kind: String, token: String, id: String?, ext: String?): Reply {
        if (id.isNullOrBlank()) return json(200, fail(if (kind == "live") "Canal nao informado." else "Conteudo nao informado."))
        val item = find(kind, id) ?: return json(200, fail("Conteudo $id nao encontrado."))
        val extension = ext?.takeIf { it.isNotBlank() } ?: item.optString("container_extension", "ts")
        return json(200, JSONObject().put("success", true).put("stream_url", "$base/media/$kind/$token/$id.$extension"))
    }

    // ---------------- provider (bridge) ----------------

    private fun providerApi(q: Map<String, String>): Reply {
        val account = bridgeAccount(q["username"].orEmpty(), q["password"].orEmpty())
        val action = q["action"].orEmpty()
        if (account == null) {
            return json(if (action.isBlank()) 200 else 401, JSONObject().put("user_info", JSONObject().put("auth", 0)))
        }
        val expiry = account.optString("expires_at")
        return when (action) {
            "" -> json(200, JSONObject().put("user_info", JSONObject()
                .put("username", account.optString("username")).put("auth", 1)
                .put("status", if (isPast(expiry)) "Expired" else "Active").put("exp_date", expiry))
                .put("server_info", JSONObject().put("url", base)))
            "get_live_categories" -> array(catalog.getJSONArray("live_categories"))
            "get_live_streams" -> array(byCategory("live_streams", q["category_id"]))
            "get_vod_categories" -> array(catalog.getJSONArray("vod_categories"))
            "get_vod_streams" -> array(byCategory("movies", q["category_id"], ::movieRow))
            "get_series_categories" -> array(catalog.getJSONArray("series_categories"))
            "get_series" -> array(byCategory("series", q["category_id"], ::seriesRow))
            "get_vod_info" -> vodInfo(q[""])?.let { json(200, it) } ?: json(200, JSONObject())
            "get_series_info" -> seriesInfo(q["series_id"])?.let { json(200, it) } ?: json(200, JSONObject())
            "get_short_epg" -> json(200, epg(q["stream_id"], q["stream_id"], q["limit"]?.toIntOrNull() ?: 4))
            else -> json(400, fail("Acao desconhecida: $action"))
        }
    }

    private fun bridgeAccount(user: String, pass: String): JSONObject? =
        providers.keys().asSequence().map { providers.getJSONObject(it) }
            .filter { it.optString("mode") == "bridge" }
            .mapNotNull { p -> accounts(p).firstOrNull { it.optString("username") == user } }
            .firstOrNull { it.optString("password") == pass }

    // ---------------- catalog ----------------

    private fun account(provider: String, user: String): JSONObject? =
        providers.optJSONObject(provider)?.let { p -> accounts(p).firstOrNull { it.optString("username") == user } }

    private fun accounts(provider: JSONObject): List<JSONObject> = provider.optJSONArray("accounts").objects()

    private fun byCategory(key: String, categoryId: String?, row: (JSONObject) -> JSONObject = { it }): JSONArray =
        JSONArray(catalog.getJSONArray(key).objects()
            .filter { categoryId.isNullOrBlank() || it.optString("category_id") == categoryId }.map(row))

    private fun search(key: String, q: Map<String, String>, row: (JSONObject) -> JSONObject): JSONArray {
        val text = q[""].orEmpty().trim().lowercase()
        return JSONArray(catalog.getJSONArray(key).objects()
            .filter { text.length >= 2 && it.optString("name").lowercase().contains(text) }.map(row))
    }

    /** A list row carries no info block and no episodes. */
    private fun movieRow(movie: JSONObject) = JSONObject(movie.toString()).apply { remove("info") }

    private fun seriesRow(series: JSONObject) = JSONObject(series.toString()).apply { remove("info"); remove("episodes") }

    private fun vodInfo(id: String?): JSONObject? {
        val movie = find("movie", id) ?: return null
        val info = JSONObject(movie.optJSONObject("info")?.toString() ?: "{}").put("name", movie.optString("name"))
        return JSONObject().put("info", info).put("movie_data", movieRow(movie))
    }

    private fun seriesInfo(id: String?): JSONObject? {
        val series = catalog.getJSONArray("series").objects().firstOrNull { it.optString("series_id") == id } ?: return null
        val info = JSONObject(series.optJSONObject("info")?.toString() ?: "{}").put("name", series.optString("name"))
        return JSONObject().put("info", info).put("episodes", series.getJSONObject("episodes"))
    }

    /** Movies by stream_id, episodes by their id, channels by stream_id. */
    private fun find(kind: String, id: String?): JSONObject? = when (kind) {
        "movie" -> catalog.getJSONArray("movies").objects().firstOrNull { it.optString("stream_id") == id }
        "series" -> catalog.getJSONArray("series").objects().flatMap { s ->
            val seasons = s.getJSONObject("episodes")
            seasons.keys().asSequence().flatMap { seasons.getJSONArray(it).objects() }.toList()
        }.firstOrNull { it.optString("episode_id") == id }
        else -> catalog.getJSONArray("live_streams").objects().firstOrNull { it.optString("stream_id") == id }
    }

    /**
     * Each EPG channel repeats its programme list from 00:00 UTC; the listing starts at the
     * programme on air now.
     */
    private fun epg(streamId: String?, epgChannelId: String?, limit: Int): JSONObject {
        val channel = find("live", streamId)
        val key = channel?.optString("epg_channel_id")?.takeIf { it.isNotBlank() } ?: epgChannelId.orEmpty()
        val programmes = catalog.getJSONObject("epg").optJSONArray(key).objects()
        val listings = JSONArray()
        if (programmes.isNotEmpty()) {
            val cycle = programmes.sumOf { it.getLong("minutes") } * 60_000L
            val now = System.currentTimeMillis()
            var start = now - now % 86_400_000L
            while (start + cycle <= now) start += cycle
            var i = 0
            while (listings.length() < limit) {
                val p = programmes[i % programmes.size]
                val end = start + p.getLong("minutes") * 60_000L
                if (end > now) {
                    listings.put(JSONObject().put("title", p.getString("title")).put("start", format(Date(start)))
                        .put("end", format(Date(end))).put("now_playing", if (start <= now) 1 else 0))
                }
                start = end
                i++
            }
        }
        return JSONObject().put("epg_listings", listings)
    }

    // ---------------- files ----------------

    /** Silent 8 kHz 8-bit mono WAV as long as the item (live: one hour), with byte ranges. */
    private fun wav(kind: String, id: String, ext: String, range: String?): Reply {
        val item = find(kind, id)?.takeUnless { it.optBoolean("offline") }
            ?: return json(404, fail("Midia $id.$ext nao encontrada."))
        val seconds = item.optLong("duration_secs", 3600L)
        val dataSize = seconds * 8000L
        val header = ByteArray(44).also { h ->
            fun put(at: Int, value: Long, bytes: Int) { for (b in 0 until bytes) h[at + b] = (value shr (8 * b)).toByte() }
            "RIFF".toByteArray().copyInto(h, 0); put(4, 36 + dataSize, 4); "WAVEfmt ".toByteArray().copyInto(h, 8)
            put(16, 16, 4); put(20, 1, 2); put(22, 1, 2); put(24, 8000, 4); put(28, 8000, 4); put(32, 1, 2); put(34, 8, 2)
            "data".toByteArray().copyInto(h, 36); put(40, dataSize, 4)
        }
        val total = 44 + dataSize
        val from = (range?.removePrefix("bytes=")?.substringBefore('-')?.toLongOrNull() ?: 0L).coerceIn(0L, total)
        val writer = { out: OutputStream ->
            if (from < 44) out.write(header, from.toInt(), 44 - from.toInt())
            val silence = ByteArray(64 * 1024) { 0x80.toByte() }
            var left = total - maxOf(from, 44L)
            while (left > 0) {
                val n = minOf(left, silence.size.toLong()).toInt()
                out.write(silence, 0, n)
                left -= n
            }
        }
        return if (range == null) Reply(200, ByteArray(0), "audio/wav", null, total, writer)
        else Reply(206, ByteArray(0), "audio/wav", "bytes $from-${total - 1}/$total", total - from, writer)
    }

    /** A solid square whose colour follows the file name, dark so that text over it stays readable. */
    private fun png(path: String): ByteArray {
        val size = 64
        val rgb = path.hashCode() and 0x4F4F4F
        val row = ByteArray(1 + size * 3).also { r ->
            for (x in 0 until size) { r[1 + x * 3] = (rgb shr 16).toByte(); r[2 + x * 3] = (rgb shr 8).toByte(); r[3 + x * 3] = rgb.toByte() }
        }
        val raw = ByteArrayOutputStream().apply { repeat(size) { write(row) } }.toByteArray()
        val deflater = Deflater().apply { setInput(raw); finish() }
        val zipped = ByteArrayOutputStream().apply {
            val buf = ByteArray(4096)
            while (!deflater.finished()) write(buf, 0, deflater.deflate(buf))
        }.toByteArray()
        val out = ByteArrayOutputStream()
        fun chunk(type: String, body: ByteArray) {
            val len = body.size
            out.write(byteArrayOf((len shr 24).toByte(), (len shr 16).toByte(), (len shr 8).toByte(), len.toByte()))
            val crc = CRC32().apply { update(type.toByteArray()); update(body) }.value
            out.write(type.toByteArray()); out.write(body)
            out.write(byteArrayOf((crc shr 24).toByte(), (crc shr 16).toByte(), (crc shr 8).toByte(), crc.toByte()))
        }
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        chunk("IHDR", byteArrayOf(0, 0, 0, size.toByte(), 0, 0, 0, size.toByte(), 8, 2, 0, 0, 0))
        chunk("IDAT", zipped)
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    /** A ZIP holding the panel's app_config as version.txt; it is not a signed APK. */
    private fun updatePackage(): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("version.txt"))
            zip.write(data.getJSONObject("app_config").toString().toByteArray())
            zip.closeEntry()
        }
    }.toByteArray()

    // ---------------- helpers ----------------

    private fun items(rows: JSONArray) = json(200, JSONObject().put("success", true).put("items", rows))

    private fun array(rows: JSONArray) = Reply(200, rows.toString().toByteArray())

    private fun json(status: Int, body: JSONObject) = Reply(status, body.toString().toByteArray())

    private fun fail(message: String) = JSONObject().put("success", false).put("message", message)

    companion object {
        private val media = Regex("^/(live|movie|series)/([^/]+)/([^/]+)/([^/.]+)\\.(\\w*)$")
        private val panelMedia = Regex("^/media/(live|movie|series)/([^/]+)/([^/.]+)\\.(\\w*)$")

        fun load(port: Int, dataFile: File = File("stubs/panel-data.json")) = PanelStandIn(dataFile.readText(), port)

        /** The data file's dates, in UTC. */
        private fun dates() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

        private fun format(date: Date): String = dates().format(date)

        private fun isPast(raw: String): Boolean = raw.isNotBlank() && dates().parse(raw)!!.time < System.currentTimeMillis()

        /** Keys may be blank: the app sends some values under a blank name. */
        private fun parseQuery(raw: String?): Map<String, String> =
            raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
                URLDecoder.decode(pair.substringBefore('='), "UTF-8") to URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
            }

        private fun JSONArray?.objects(): List<JSONObject> =
            if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
    }
}

/** Usage: PanelStandIn [port] [data file]; 8089 and stubs/panel-data.json by default. */
fun main(args: Array<String>) {
    val standIn = PanelStandIn.load(args.getOrNull(0)?.toInt() ?: 8089, File(args.getOrNull(1) ?: "stubs/panel-data.json")).start()
    println("Stand-in panel and provider at ${standIn.base}")
    Thread.currentThread().join()
}
