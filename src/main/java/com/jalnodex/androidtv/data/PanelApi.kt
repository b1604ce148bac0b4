/*
 * Talks to two backends over HTTP and turns their JSON into app models: a panel server reached
 * through panelBase, and a provider reached through the session's DNS via player_api.php and
 * direct media paths. Every public catalogue call branches on session.isBridge, fetches rows
 * through panelGet or rawGetJson, flattens them with unwrapItems and maps each row with fallbacks
 * across alternative key names. Detail, cast and series calls try the Android panel path, then the
 * SmartTV path, then the provider. All network calls are synchronous OkHttp execute() calls that
 * block the calling thread. Failures surface as IllegalStateException messages shown to the user.
 */
package com.jalnodex.androidtv.data

import android.util.Base64
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no mutable state besides the shared OkHttp client, so one instance can serve every call.
 * panelBase is read at each request.
 */
class PanelApi(
    private val panelBase: String = DEFAULT_PANEL_BASE,
) {
    /**
     * DEFAULT_PANEL_BASE is a var and is read when the constructor default is evaluated, so
     * changing it affects only instances created afterwards.
     */
    companion object {
        var DEFAULT_PANEL_BASE = "https://panel.example"

        /**
         * Matched against the lower-cased user_info status in evaluateUserInfo, so "Banned" and
         * "banned" are treated the same.
         */
        private val EXPIRED_STATUSES = setOf("expired", "disabled", "banned", "inactive", "closed", "suspended")
    }

    /**
     * config keeps the whole login response object, so callers can read fields that this class
     * does not map.
     */
    data class LoginResult(
        val token: String,
        val providerLoginMode: String,
        val dnsBaseUrl: String,
        val message: String,
        val config: JSONObject,
    )

    /**
     * Blank defaults mean "not returned by the panel"; raw keeps the full response for fields not
     * copied out.
     */
    data class TrialResult(
        val username: String,
        val password: String,
        val providerCode: String = "",
        val dnsBaseUrl: String = "",
        val expiresAt: String = "",
        val message: String = "",
        val raw: JSONObject,
    )

    /**
     * One client is shared by every request: connections may wait 30 seconds to open and 60
     * seconds between reads before OkHttp fails the call with an IOException.
     */
    private val client =
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Posts the credentials as JSON and returns the session token, login mode and DNS base. Any
     * HTTP error, unparseable body or false success flag is thrown as an IllegalStateException
     * carrying the panel's message.
     */
    fun login(
        providerCode: String,
        username: String,
        password: String,
        deviceId: String,
    ): LoginResult {
        val body =
            JSONObject()
                .put("provider_code", providerCode)
                .put("username", username)
                .put("password", password)
                .put("device_id", deviceId)
                .put("device_name", "AndroidTV")
                .put("platform", "android-tv")
                .toString()
                .toRequestBody(jsonMedia)
        val req =
            Request.Builder()
                .url(panelBase.trimEnd(*charArrayOf()) + "/api/android/login.php")
                .post(body)
                .header("Accept", "application/json")
                .build()
        /**
         * use closes the response body on every exit path, including the exceptions thrown inside.
         */
        client.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            val data =
                runCatching { parseJsonObject(raw) }
                    .getOrElse {
                    // The JSON parse error is replaced by a message that keeps only the HTTP
                    // status code.
                    throw IllegalStateException("Resposta invalida do painel (${resp.code})")
                }
            // success defaults to false here, so a body without the flag counts as a failed login
            // even on HTTP 200.
            if (!resp.isSuccessful || !data.optBoolean("success", false)) {
                val msg = data.optString("message").ifBlank { "Falha no login (${resp.code})" }
                throw IllegalStateException(msg)
            }
            // A response that omits provider_login_mode is treated as "server" mode.
            val mode = data.optString("provider_login_mode", "server")
            val dns =
                data.optString("dns_base_url")
                    ?.ifBlank {
                        data.optJSONObject("conn")?.optString("dns")?.ifBlank {
                            data.optJSONObject("dns")?.optString("base_url").orEmpty()
                        } ?: data.optJSONObject("dns")?.optString("base_url").orEmpty()
                    }
                    .orEmpty()
            return LoginResult(
                token = data.optString("token"),
                providerLoginMode = mode,
                dnsBaseUrl = dns.trimEnd(*charArrayOf()),
                message = data.optString("message"),
                config = data,
            )
        }
    }

    /**
     * Blank arguments are left out of the request body instead of being sent as empty strings, so
     * all three are optional.
     */
    fun fetchAppConfig(token: String = "", providerCode: String = "", deviceId: String = ""): JSONObject {
        val body =
            JSONObject().apply {
                if (token.isNotBlank()) put("token", token)
                if (providerCode.isNotBlank()) put("provider_code", providerCode)
                if (deviceId.isNotBlank()) put("device_id", deviceId)
            }.toString().toRequestBody(jsonMedia)
        val req =
            Request.Builder()
                .url(panelBase.trimEnd(*charArrayOf()) + "/api/android/app-config.php")
                .post(body)
                .header("Accept", "application/json")
                .build()
        client.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            // Drops any characters before the first '{'. Example: "xx{...}" has idx 2 and becomes
            // "{...}". When idx is 0 or -1 the text is left as is.
            val cleaned =
                stripBom(raw).let { text ->
                    val idx = text.indexOf('{')
                    if (idx > 0) text.substring(idx) else text
                }
            val data =
                runCatching { parseJsonObject(cleaned) }
                    .getOrElse {
                        throw IllegalStateException("Config invalida do painel (${resp.code})")
                    }
            // Unlike login, success defaults to true, so a config without the flag is accepted
            // when the HTTP status is 2xx.
            if (!resp.isSuccessful || !data.optBoolean("success", true)) {
                val msg = data.optString("message").ifBlank { "Falha ao carregar config" }
                throw IllegalStateException(msg)
            }
            return data
        }
    }

    /**
     * Requests a trial account and normalizes the reply, whose fields may sit at the top level or
     * inside "dados" and may use Portuguese key names.
     */
    fun createTrial(
        providerCode: String,
        deviceId: String,
        deviceType: String = "mobile",
    ): TrialResult {
        val body =
            JSONObject()
                .put("provider_code", providerCode)
                .put("device_id", deviceId)
                .put("device_type", deviceType)
                .put("platform", "android-tv")
                .toString()
                .toRequestBody(jsonMedia)
        val req =
            Request.Builder()
                .url(panelBase.trimEnd(*charArrayOf()) + "/api/android/create-trial.php")
                .post(body)
                .header("Accept", "application/json")
                .build()
        client.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            val data =
                runCatching { parseJsonObject(raw) }
                    .getOrElse {
                        throw IllegalStateException("Resposta invalida do teste (${resp.code})")
                    }
            val statusFlag = data.optString("status").lowercase()
            // Either a true success flag or status "success" counts as success. Example:
            // {"status":"Success"} passes because the status is lower-cased first.
            val successFlag = data.optBoolean("success", false) || statusFlag == "success"
            if (!resp.isSuccessful || !successFlag) {
                // The panel's own message wins; the status-specific texts are used only when
                // message is blank.
                val short = data.optString("message").ifBlank {
                    when (statusFlag) {
                        "creating" -> "Teste em criacao. Tente novamente."
                        "disabled" -> "Teste desativado no painel."
                        "blocked" -> "Teste ja utilizado neste aparelho."
                        else -> "Falha ao gerar teste (${resp.code})"
                    }
                }
                throw IllegalStateException(short)
            }
            val dados = data.optJSONObject("dados")
            // The top-level username is preferred over dados.username; values are trimmed before
            // the blank test.
            val user =
                listOf(
                    data.optString("username"),
                    dados?.optString("username").orEmpty(),
                ).map { it.trim() }.firstOrNull { it.isNotBlank() }.orEmpty()
            // Password keys are tried in this order: top-level password, top-level senha,
            // dados.senha, dados.password.
            val pass =
                listOf(
                    data.optString("password"),
                    data.optString("senha"),
                    dados?.optString("senha").orEmpty(),
                    dados?.optString("password").orEmpty(),
                ).map { it.trim() }.firstOrNull { it.isNotBlank() }.orEmpty()
            // A trial reported as successful but carrying no credentials is still rejected, so
            // TrialResult always has non-blank username and password.
            if (user.isBlank() || pass.isBlank()) {
                throw IllegalStateException("Teste gerado sem usuario/senha.")
            }
            // dns_salva wins; the plain dns field is ignored when it starts with '[', which keeps
            // serialized JSON array text out of the DNS base.
            val dns =
                listOf(
                    data.optString("dns_salva"),
                    data.optString("dns").takeIf { !it.startsWith("[") }.orEmpty(),
                ).map { it.trim() }.firstOrNull { it.isNotBlank() }.orEmpty()
            // The request's providerCode is used when the response omits provider_code.
            return TrialResult(
                username = user,
                password = pass,
                providerCode = data.optString("provider_code").ifBlank { providerCode },
                dnsBaseUrl = dns.trimEnd(*charArrayOf()),
                expiresAt =
                    listOf(
                        data.optString("expires_at"),
                        data.optString("vencimento"),
                        dados?.optString("vencimento").orEmpty(),
                    ).map { it.trim() }.firstOrNull { it.isNotBlank() }.orEmpty(),
                message = data.optString("message").ifBlank { "Teste gerado com sucesso." },
                raw = data,
            )
        }
    }

    /**
     * Reports playback progress to the panel. The response is discarded, so HTTP error statuses do
     * not throw; only an IOException from the call itself escapes.
     */
    @Throws(IOException::class, JSONException::class)
    fun sendHeartbeat(
        token: String,
        contentType: String,
        contentTitle: String,
        contentLogo: String = "",
        positionMs: Long = 0L,
        durationMs: Long = 0L,
        isPlaying: Boolean = true,
        appScreen: String = "player",
        deviceType: String = "",
        appVersion: String = "",
    ) {
        // With no token nothing is sent and no exception is raised.
        if (token.isBlank()) return
        val bodyJson =
            JSONObject()
                .put("token", token)
                .put("content_type", contentType)
                .put("content_title", contentTitle)
                .put("content_logo", contentLogo)
                .put("position_ms", positionMs.coerceAtLeast(0L))
                .put("duration_ms", durationMs.coerceAtLeast(0L))
                .put("is_playing", if (isPlaying) 1 else 0)
                .put("app_screen", appScreen)
                .put("device_type", deviceType)
                .put("app_version", appVersion)
        val req =
            Request.Builder()
                .url(panelBase.trimEnd(*charArrayOf()) + "/api/android/heartbeat.php")
                .post(bodyJson.toString().toRequestBody(jsonMedia))
                .header("Accept", "application/json")
                .header("Authorization", "Bearer $token")
                .build()
        // The empty use block only closes the response.
        client.newCall(req).execute().use { }
    }

    /**
     * Returns whatever object the panel's home endpoint sends; HTTP or JSON errors propagate from
     * rawGetJson.
     */
    fun fetchHome(token: String): JSONObject =
        panelGet("/api/android/home.php", mapOf("token" to token))

    /**
     * Reduces bridgeAccountStatus to its ok flag; network and HTTP failures still throw instead of
     * returning false.
     */
    fun bridgeValidate(
        dns: String,
        username: String,
        password: String,
    ): Boolean = bridgeAccountStatus(dns, username, password).ok

    /**
     * expiresAtRaw holds the provider's expiry text unchanged; message is blank when ok is true.
     */
    data class AccountStatus(
        val ok: Boolean,
        val expiresAtRaw: String = "",
        val message: String = "",
    )

    /**
     * Queries player_api.php with no action, which returns the account's user_info, and grades it
     * through evaluateUserInfo.
     */
    fun bridgeAccountStatus(
        dns: String,
        username: String,
        password: String,
    ): AccountStatus {
        val url = playerApi(dns, username, password)
        val root = rawGetJson(url)
        val info = root.optJSONObject("user_info")
            ?: return AccountStatus(false, message = "Usuario ou senha invalidos no provedor.")
        return evaluateUserInfo(info)
    }

    /**
     * Returns only the raw expiry text. Every failure, including network errors and a missing
     * user_info, collapses to "".
     */
    fun bridgeUserExpiry(
        dns: String,
        username: String,
        password: String,
    ): String {
        return runCatching {
            val root = rawGetJson(playerApi(dns, username, password))
            // Because runCatching is inline, this return leaves bridgeUserExpiry directly with "".
            val info = root.optJSONObject("user_info") ?: return ""
            expiryRawFromUserInfo(info)
        }.getOrDefault("")
    }

    /**
     * Checks run in a fixed order: blocked status first, then authentication, then expiry date.
     * Example: auth=1 with status "disabled" still fails as expired, because the status check
     * comes first.
     */
    fun evaluateUserInfo(info: JSONObject): AccountStatus {
        val auth = info.optInt("auth", 0)
        val status = info.optString("status").trim()
        val statusLower = status.lowercase()
        val expiry = expiryRawFromUserInfo(info)
        if (statusLower in EXPIRED_STATUSES) {
            return AccountStatus(
                ok = false,
                expiresAtRaw = expiry,
                message = "Lista vencida ou inativa. Renove seu acesso.",
            )
        }
        // Either auth == 1 or a status of "Active" in any case is enough to authenticate.
        val authenticated = auth == 1 || status.equals("Active", ignoreCase = true)
        if (!authenticated) {
            return AccountStatus(
                ok = false,
                expiresAtRaw = expiry,
                message = "Usuario ou senha invalidos no provedor.",
            )
        }
        // Only reached for authenticated accounts; an unreadable or missing expiry counts as not
        // expired.
        if (isExpiryPast(expiry)) {
            return AccountStatus(
                ok = false,
                expiresAtRaw = expiry,
                message = "Lista vencida. Renove seu acesso.",
            )
        }
        return AccountStatus(ok = true, expiresAtRaw = expiry)
    }

    /**
     * Returns the first non-blank of four possible expiry keys, or "" when none is set.
     */
    private fun expiryRawFromUserInfo(info: JSONObject): String =
        info.optString("exp_date")
            .ifBlank { info.optString("expires_at") }
            .ifBlank { info.optString("expiration") }
            .ifBlank { info.optString("expire_date") }

    /**
     * Answers whether the expiry text is before the current time. Empty, "lifetime"-style or
     * unparseable text returns false, so unknown expiries never block access.
     */
    fun isExpiryPast(raw: String): Boolean {
        val text = raw.trim()
        if (text.isEmpty()) return false
        if (Regex("(?i)vital|lifetime|unlimited").containsMatchIn(text)) return false
        if (Regex("").matches(text)) {
            var ms = text.toLongOrNull() ?: return false
            // Values shorter than 13 digits are taken as seconds and scaled to milliseconds; a
            // 10-digit value is multiplied by 1000, while a 13-digit value is used as is.
            if (text.length < 13) ms *= 1000L
            // Zero or negative epochs are treated as "no expiry".
            if (ms <= 0L) return false
            return ms < System.currentTimeMillis()
        }
        // Replaces the ISO 'T' separator with a space and keeps at most 19 characters, which drops
        // fractional seconds and zone suffixes so the patterns below can match.
        val normalized = text.replace('T', ' ').take(19)
        val formats =
            arrayOf(
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm",
                "yyyy-MM-dd",
            )
        // Patterns are tried from most to least precise, and the first one that parses decides the
        // answer.
        for (pattern in formats) {
            val date =
                runCatching {
                    // A new formatter is built for each attempt because SimpleDateFormat is not
                    // thread-safe. Strict parsing rejects impossible dates, and times are read as
                    // UTC.
                    SimpleDateFormat(pattern, Locale.US).apply {
                        isLenient = false
                        timeZone = TimeZone.getTimeZone("UTC")
                    }.parse(normalized)
                }.getOrNull() ?: continue
            return date.time < System.currentTimeMillis()
        }
        return false
    }

    /**
     * Reads live categories from the provider in bridge mode or from the panel otherwise. Rows
     * without an id are dropped.
     */
    fun liveCategories(session: SessionStore): List<LiveCategory> {
        val rows =
            if (session.isBridge) {
                unwrapItems(
                    rawGetJson(
                        playerApi(session.dnsBaseUrl, session.username, session.password, "get_live_categories"),
                    ),
                )
            } else {
                unwrapItems(
                    panelGet(
                        "/api/android/live-categories.php",
                        mapOf("token" to session.token),
                    ),
                )
            }
        // Category names fall back from category_name to title to name, and may end up blank.
        return rows.mapNotNull { row ->
            val id = row.optString("category_id").ifBlank { row.optString("") }
            if (id.isBlank()) return@mapNotNull null
            LiveCategory(
                id = id,
                name = row.optString("category_name").ifBlank { row.optString("title") }.ifBlank { row.optString("name") },
            )
        }
    }

    /**
     * A null or blank categoryId fetches every live stream; otherwise category_id is added to the
     * query.
     */
    fun liveStreams(
        session: SessionStore,
        categoryId: String? = null,
    ): List<LiveChannel> {
        val rows =
            if (session.isBridge) {
                val extra =
                    buildMap {
                        if (!categoryId.isNullOrBlank()) put("category_id", categoryId)
                    }
                unwrapItems(
                    rawGetJson(
                        playerApi(session.dnsBaseUrl, session.username, session.password, "get_live_streams", extra),
                    ),
                )
            } else {
                val params =
                    buildMap<String, String> {
                        put("token", session.token)
                        if (!categoryId.isNullOrBlank()) put("category_id", categoryId)
                    }
                unwrapItems(
                    panelGet("/api/android/live-streams.php", params),
                )
            }
        // The id falls back through several keys, ending with "num"; rows with no id are skipped
        // so every LiveChannel has a non-blank id.
        return rows.mapNotNull { row ->
            val id =
                row.optString("stream_id")
                    .ifBlank { row.optString("") }
                    .ifBlank { row.optString("num") }
            if (id.isBlank()) return@mapNotNull null
            // A missing name becomes "Canal <id>", so the list never shows an empty label.
            LiveChannel(
                id = id,
                name = row.optString("name").ifBlank { row.optString("title").ifBlank { "Canal $id" } },
                categoryId = row.optString("category_id"),
                logo =
                    row.optString("stream_icon")
                        .ifBlank { row.optString("logo") },
                epgChannelId = row.optString("epg_channel_id"),
            )
        }
    }

    /**
     * Same flow as liveCategories, using the VOD category endpoints.
     */
    fun vodCategories(session: SessionStore): List<VodCategory> {
        val rows =
            if (session.isBridge) {
                unwrapItems(
                    rawGetJson(
                        playerApi(session.dnsBaseUrl, session.username, session.password, "get_vod_categories"),
                    ),
                )
            } else {
                unwrapItems(
                    panelGet(
                        "/api/android/vod-categories.php",
                        mapOf("token" to session.token),
                    ),
                )
            }
        return rows.mapNotNull { row ->
            val id = row.optString("category_id").ifBlank { row.optString("") }
            if (id.isBlank()) return@mapNotNull null
            VodCategory(
                id = id,
                name = row.optString("category_name").ifBlank { row.optString("title") }.ifBlank { row.optString("name") },
            )
        }
    }

    /**
     * Returns movies for one category, or for all when categoryId is blank, sorted newest first by
     * recentTimestamp.
     */
    fun vodMovies(
        session: SessionStore,
        categoryId: String? = null,
    ): List<VodMovie> {
        val rows =
            if (session.isBridge) {
                val extra =
                    buildMap {
                        if (!categoryId.isNullOrBlank()) put("category_id", categoryId)
                    }
                unwrapItems(
                    rawGetJson(
                        playerApi(session.dnsBaseUrl, session.username, session.password, "get_vod_streams", extra),
                    ),
                )
            } else {
                val params =
                    buildMap<String, String> {
                        put("token", session.token)
                        if (!categoryId.isNullOrBlank()) put("category_id", categoryId)
                    }
                unwrapItems(
                    panelGet("/api/android/vod-movies.php", params),
                )
            }
        // Rows without a stream id are dropped before sorting.
        return rows.mapNotNull { row ->
            val id = row.optString("stream_id").ifBlank { row.optString("") }
            if (id.isBlank()) return@mapNotNull null
            // Cover falls back from stream_icon to cover to movie_image. The extension loses a
            // leading dot and is lower-cased, so ".MKV" becomes "mkv".
            VodMovie(
                id = id,
                name = row.optString("name").ifBlank { row.optString("title").ifBlank { "Filme $id" } },
                categoryId = row.optString("category_id"),
                cover =
                    row.optString("stream_icon")
                        .ifBlank {
                            row.optString("cover").ifBlank { row.optString("movie_image") }
                        },
                containerExtension = row.optString("container_extension").ifBlank { "" }.removePrefix(".").lowercase(),
                added = recentTimestamp(row),
            )
        }.recentFirst { it.added }
    }

    /**
     * Searches movies by name. Queries shorter than two characters after trimming return an empty
     * list without any request.
     */
    fun vodSearch(
        session: SessionStore,
        query: String,
        limit: Int = 80,
    ): List<VodMovie> {
        val q = query.trim()
        if (q.length < 2) return emptyList()
        val rows =
            if (session.isBridge) {
                val fetched =
                    unwrapItems(
                        rawGetJson(
                            playerApi(
                                session.dnsBaseUrl,
                                session.username,
                                session.password,
                                "get_vod_streams",
                                mapOf("search" to q, "" to q),
                            ),
                        ),
                    )
                // The provider reply is filtered locally, so only rows whose name contains the
                // query are kept, even when the provider returns its full list.
                filterSearchRows(fetched, q, listOf("stream_id", ""))
            } else {
                unwrapItems(
                    panelGet(
                        "/api/android/vod-search.php",
                        mapOf("token" to session.token, "" to q),
                    ),
                )
            }
        // Unlike vodMovies, results keep the server's order, with no newest-first sort.
        return rows.mapNotNull { row ->
            val id = row.optString("stream_id").ifBlank { row.optString("") }
            if (id.isBlank()) return@mapNotNull null
            VodMovie(
                id = id,
                name = row.optString("name").ifBlank { row.optString("title").ifBlank { "Filme $id" } },
                categoryId = row.optString("category_id"),
                cover =
                    row.optString("stream_icon")
                        .ifBlank {
                            row.optString("cover").ifBlank { row.optString("movie_image") }
                        },
                containerExtension = row.optString("container_extension").ifBlank { "" }.removePrefix(".").lowercase(),
                added = recentTimestamp(row),
            )
        }.take(limit)
    }

    /**
     * Series counterpart of vodSearch, with the same two-character minimum, local filtering in
     * bridge mode and final limit.
     */
    fun seriesSearch(
        session: SessionStore,
        query: String,
        limit: Int = 80,
    ): List<SeriesItem> {
        val q = query.trim()
        if (q.length < 2) return emptyList()
        val rows =
            if (session.isBridge) {
                val fetched =
                    unwrapItems(
                        rawGetJson(
                            playerApi(
                                session.dnsBaseUrl,
                                session.username,
                                session.password,
                                "get_series",
                                mapOf("search" to q, "" to q),
                            ),
                        ),
                    )
                filterSearchRows(fetched, q, listOf("series_id", ""))
            } else {
                unwrapItems(
                    panelGet(
                        "/api/android/series-search.php",
                        mapOf("token" to session.token, "" to q),
                    ),
                )
            }
        // Series ids come from series_id; rows without one are dropped.
        return rows.mapNotNull { row ->
            val id = row.optString("series_id").ifBlank { row.optString("") }
            if (id.isBlank()) return@mapNotNull null
            SeriesItem(
                id = id,
                name = row.optString("name").ifBlank { row.optString("title").ifBlank { "Serie $id" } },
                categoryId = row.optString("category_id"),
                cover =
                    row.optString("cover")
                        .ifBlank {
                            row.optString("series_cover").ifBlank { row.optString("stream_icon") }
                        },
                added = recentTimestamp(row),
            )
        }.take(limit)
    }

    /**
     * Keeps rows whose name, or title when name is blank, contains the query case-insensitively
     * and that carry an id under one of preferredIdKeys. Example: the query "Matrix" matches the
     * title "The Matrix Reloaded". At most 80 rows are returned.
     */
    private fun filterSearchRows(
        rows: List<JSONObject>,
        query: String,
        preferredIdKeys: List<String>,
    ): List<JSONObject> {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return emptyList()
        // The initial capacity matches the hard cap checked at the end of the loop.
        val out = ArrayList<JSONObject>(80)
        for (row in rows) {
            val name =
                row.optString("name").ifBlank { row.optString("title") }.lowercase()
            // Rows with neither a name nor a title never match, even for a short query.
            if (name.isBlank() || !name.contains(q)) continue
            val id =
                preferredIdKeys.asSequence()
                    .map { row.optString(it) }
                    .firstOrNull { it.isNotBlank() }
                    .orEmpty()
            if (id.isBlank()) continue
            out.add(row)
            // Stops scanning once 80 matches are found, so later matching rows are never seen.
            if (out.size >= 80) break
        }
        return out
    }

    /** Enriquecido pelo painel ou direto do provider (sinopse, elenco, ficha). */
    fun vodInfo(
        session: SessionStore,
        vodId: String,
        fallbackTitle: String = "",
        fallbackCover: String = "",
        fallbackExt: String = "",
    ): VodMovieDetail {
        // One parameter map is sent to both panel endpoints, so the movie id reaches them under
        // several names.
        val params =
            mapOf(
                "token" to session.token,
                "" to vodId,
                "stream_id" to vodId,
                "movie_id" to vodId,
                "" to vodId,
            )
        // Panel lookups need a token. Errors from both panel paths are swallowed, and the provider
        // is tried next.
        if (session.token.isNotBlank()) {
            val data =
                runCatching {
                    panelGetRequireSuccess("/api/android/vod-info.php", params)
                }.getOrElse {
                    runCatching {
                        panelGetRequireSuccess("/api/smarttv/vod-info.php", params)
                    }.getOrNull()
                }
            if (data != null) {
                val panelInfo = parseVodInfo(
                    json = data,
                    vodId = vodId,
                    fallbackTitle = fallbackTitle,
                    fallbackCover = fallbackCover,
                    fallbackExt = fallbackExt,
                )
                // A panel answer is used only if it carries a plot, cast names or cast photos; a
                // bare panel record falls through to the provider.
                if (panelInfo.plot.isNotBlank() || panelInfo.cast.isNotEmpty() || panelInfo.hasCastPhotos()) {
                    return panelInfo
                }
            }
        }
        // Errors from the provider request are not caught and propagate to the caller.
        if (session.isBridge && session.dnsBaseUrl.isNotBlank()) {
            val raw =
                rawGetJson(
                    playerApi(
                        session.dnsBaseUrl,
                        session.username,
                        session.password,
                        "get_vod_info",
                        mapOf("" to vodId),
                    ),
                )
            return parseVodInfo(
                json = raw,
                vodId = vodId,
                fallbackTitle = fallbackTitle,
                fallbackCover = fallbackCover,
                fallbackExt = fallbackExt,
            )
        }
        // Reached when there is no usable panel data and no bridge DNS; only the caller's
        // fallbacks fill the detail.
        return VodMovieDetail(
            id = vodId,
            name = fallbackTitle.ifBlank { "Filme $vodId" },
            cover = fallbackCover,
            containerExtension = fallbackExt,
        )
    }

    /**
     * Fetches cast from the panel only. Without a token, or with no title, TMDB id or actors to
     * search by, it returns empty without a request.
     */
    fun vodCast(
        session: SessionStore,
        title: String,
        year: String = "",
        tmdbId: String = "",
        actors: String = "",
    ): List<CastMember> {
        if (session.token.isBlank()) return emptyList()
        if (title.isBlank() && tmdbId.isBlank() && actors.isBlank()) return emptyList()
        val params =
            mapOf(
                "token" to session.token,
                "title" to title,
                "name" to title,
                "year" to year,
                "" to tmdbId,
                "actors" to actors,
                "stars" to actors,
                "cast" to actors,
            )
        // Both endpoints failing, whether through HTTP, JSON or a false success flag, gives an
        // empty list instead of an exception.
        val data =
            runCatching {
                panelGetRequireSuccess("/api/android/vod-cast.php", params)
            }.getOrElse {
                runCatching {
                    panelGetRequireSuccess("/api/smarttv/vod-cast.php", params)
                }.getOrNull()
            } ?: return emptyList()
        // Cast may sit under data.cast or at the top level; the nested location is tried first.
        val container = data.optJSONObject("data") ?: data
        return parseCastFlexible(container.opt("cast")).ifEmpty { parseCastFlexible(data.opt("cast")) }
    }

    /**
     * Same flow as vodCategories, using the series category endpoints.
     */
    fun seriesCategories(session: SessionStore): List<VodCategory> {
        val rows =
            if (session.isBridge) {
                unwrapItems(
                    rawGetJson(
                        playerApi(session.dnsBaseUrl, session.username, session.password, "get_series_categories"),
                    ),
                )
            } else {
                unwrapItems(
                    panelGet(
                        "/api/android/series-categories.php",
                        mapOf("token" to session.token),
                    ),
                )
            }
        return rows.mapNotNull { row ->
            val id = row.optString("category_id").ifBlank { row.optString("") }
            if (id.isBlank()) return@mapNotNull null
            VodCategory(
                id = id,
                name = row.optString("category_name").ifBlank { row.optString("title") }.ifBlank { row.optString("name") },
            )
        }
    }

    /**
     * Series counterpart of vodMovies: optional category filter, then newest-first sort by
     * recentTimestamp.
     */
    fun seriesList(
        session: SessionStore,
        categoryId: String? = null,
    ): List<SeriesItem> {
        val rows =
            if (session.isBridge) {
                val extra =
                    buildMap {
                        if (!categoryId.isNullOrBlank()) put("category_id", categoryId)
                    }
                unwrapItems(
                    rawGetJson(
                        playerApi(session.dnsBaseUrl, session.username, session.password, "get_series", extra),
                    ),
                )
            } else {
                val params =
                    buildMap<String, String> {
                        put("token", session.token)
                        if (!categoryId.isNullOrBlank()) put("category_id", categoryId)
                    }
                unwrapItems(
                    panelGet("/api/android/series-list.php", params),
                )
            }
        return rows.mapNotNull { row ->
            val id = row.optString("series_id").ifBlank { row.optString("") }
            if (id.isBlank()) return@mapNotNull null
            SeriesItem(
                id = id,
                name = row.optString("name").ifBlank { row.optString("title").ifBlank { "Serie $id" } },
                categoryId = row.optString("category_id"),
                cover =
                    row.optString("cover")
                        .ifBlank {
                            row.optString("series_cover").ifBlank { row.optString("stream_icon") }
                        },
                added = recentTimestamp(row),
            )
        }.recentFirst { it.added }
    }

    /** Enriquecido pelo painel ou direto do provider (episodios + ficha). */
    fun seriesInfo(
        session: SessionStore,
        seriesId: String,
        fallbackTitle: String = "",
        fallbackCover: String = "",
    ): SeriesDetail {
        val params =
            mapOf(
                "token" to session.token,
                "series_id" to seriesId,
                "" to seriesId,
            )
        // With a token, panel failures fall back to the provider only in bridge mode; otherwise
        // the SmartTV error is rethrown. Without a token and bridge, an empty object is parsed,
        // yielding a detail built only from the fallbacks.
        var data =
            if (session.token.isNotBlank()) {
                runCatching {
                    panelGetRequireSuccess("/api/android/series-info.php", params)
                }.getOrElse {
                    runCatching {
                        panelGetRequireSuccess("/api/smarttv/series-info.php", params)
                    }.getOrElse { err ->
                        if (session.isBridge && session.dnsBaseUrl.isNotBlank()) {
                            rawGetJson(
                                playerApi(
                                    session.dnsBaseUrl,
                                    session.username,
                                    session.password,
                                    "get_series_info",
                                    mapOf("series_id" to seriesId),
                                ),
                            )
                        } else {
                            throw err
                        }
                    }
                }
            } else if (session.isBridge && session.dnsBaseUrl.isNotBlank()) {
                rawGetJson(
                    playerApi(
                        session.dnsBaseUrl,
                        session.username,
                        session.password,
                        "get_series_info",
                        mapOf("series_id" to seriesId),
                    ),
                )
            } else {
                JSONObject()
            }
        var detail =
            parseSeriesInfo(
                json = data,
                seriesId = seriesId,
                fallbackTitle = fallbackTitle,
                fallbackCover = fallbackCover,
            )
        // Provider retry for episodes; its failures are swallowed and the first result is kept.
        if (detail.seasons.isEmpty() && session.isBridge && session.dnsBaseUrl.isNotBlank()) {
            val bridgeData =
                runCatching {
                    rawGetJson(
                        playerApi(
                            session.dnsBaseUrl,
                            session.username,
                            session.password,
                            "get_series_info",
                            mapOf("series_id" to seriesId),
                        ),
                    )
                }.getOrNull()
            if (bridgeData != null) {
                val fromBridge =
                    parseSeriesInfo(
                        json = bridgeData,
                        seriesId = seriesId,
                        fallbackTitle = fallbackTitle,
                        fallbackCover = fallbackCover,
                    )
                // Seasons are taken from the provider, while every other field keeps the first
                // source's value unless that value is blank.
                if (fromBridge.seasons.isNotEmpty()) {
                    detail =
                        detail.copy(
                            seasons = fromBridge.seasons,
                            name = detail.name.ifBlank { fromBridge.name },
                            plot = detail.plot.ifBlank { fromBridge.plot },
                            cover = detail.cover.ifBlank { fromBridge.cover },
                            backdrop = detail.backdrop.ifBlank { fromBridge.backdrop },
                            genre = detail.genre.ifBlank { fromBridge.genre },
                            rating = detail.rating.ifBlank { fromBridge.rating },
                            year = detail.year.ifBlank { fromBridge.year },
                        )
                }
            }
        }
        return detail
    }

    /**
     * Runs the full seriesInfo lookup and discards everything except the seasons.
     */
    fun seriesSeasons(
        session: SessionStore,
        seriesId: String,
    ): List<SeriesSeason> = seriesInfo(session, seriesId).seasons

    /**
     * Returns now/next programme titles. An empty ShortEpg means unknown, and this method never
     * throws for panel failures.
     */
    fun fetchShortEpg(
        session: SessionStore,
        streamId: String,
        epgChannelId: String = "",
    ): ShortEpg {
        // Without either id there is nothing to query, so no request is made.
        if (streamId.isBlank() && epgChannelId.isBlank()) return ShortEpg()
        if (session.isBridge) {
            return parseBridgeShortEpg(session, streamId, epgChannelId)
        }
        return runCatching {
            val params =
                buildMap<String, String> {
                    put("token", session.token)
                    put("stream_id", streamId)
                    if (epgChannelId.isNotBlank()) put("epg_channel_id", epgChannelId)
                }
            parseEpgPayload(panelGet("/api/android/epg.php", params))
        }.getOrDefault(ShortEpg())
    }

    /**
     * Tries the stream id first, then the EPG channel id, against get_short_epg with a limit of 4
     * entries. distinct avoids querying the same key twice when both ids are equal.
     */
    private fun parseBridgeShortEpg(
        session: SessionStore,
        streamId: String,
        epgChannelId: String,
    ): ShortEpg {
        val keys = listOfNotNull(streamId.ifBlank { null }, epgChannelId.ifBlank { null }).distinct()
        for (key in keys) {
            val url =
                playerApi(
                    dns = session.dnsBaseUrl,
                    user = session.username,
                    pass = session.password,
                    action = "get_short_epg",
                    extra = mapOf("stream_id" to key, "limit" to "4"),
                )
            // A failed request moves on to the next key instead of aborting.
            val raw = runCatching { rawGetJson(url) }.getOrNull() ?: continue
            val parsed = parseEpgPayload(raw)
            // A result counts only if it has a now or next title; otherwise the next key is tried.
            if (parsed.nowTitle.isNotBlank() || parsed.nextTitle.isNotBlank()) {
                return parsed
            }
        }
        return ShortEpg()
    }

    /**
     * Searches the payload in three stages and returns the first that yields a title: a nested
     * "data" object, recursively; then listing arrays under known keys; then scalar now/next
     * fields.
     */
    private fun parseEpgPayload(data: JSONObject): ShortEpg {
        data.optJSONObject("data")?.let { nested ->
            val nestedParsed = parseEpgPayload(nested)
            if (nestedParsed.nowTitle.isNotBlank() || nestedParsed.nextTitle.isNotBlank()) {
                return nestedParsed
            }
        }
        listOf("epg_listings", "items", "", "listings").forEach { key ->
            data.optJSONArray(key)?.let { arr ->
                val fromList = epgFromListings(arr)
                if (fromList.nowTitle.isNotBlank() || fromList.nextTitle.isNotBlank()) {
                    return fromList
                }
            }
        }
        // now and next are resolved separately, so either may come from a different key, and both
        // can be blank.
        val now =
            epgFieldText(data.opt("now"))
                .ifBlank { epgFieldText(data.opt("current")) }
                .ifBlank { epgFieldText(data.opt("")) }
                .ifBlank { decodeEpgText(data.optString("now_title")) }
                .ifBlank { decodeEpgText(data.optString("title")) }
        val next =
            epgFieldText(data.opt("next"))
                .ifBlank { epgFieldText(data.opt("")) }
                .ifBlank { decodeEpgText(data.optString("next_title")) }
        return ShortEpg(now, next)
    }

    /**
     * Picks the entry flagged now_playing, or the first entry when none is flagged, as "now", and
     * the entry after it as "next". Example: with three entries and the second flagged, now is
     * index 1 and next is index 2; if the last one is flagged, next is "".
     */
    private fun epgFromListings(arr: JSONArray): ShortEpg {
        if (arr.length() == 0) return ShortEpg()
        val nowIdx =
            (0 until arr.length()).firstOrNull { i ->
                val o = arr.optJSONObject(i) ?: return@firstOrNull false
                val nowField = o.opt("now_playing")
                // The flag may arrive as a boolean, a number or a string; "1" and "true" in any
                // case count as set.
                when (nowField) {
                    is Boolean -> nowField
                    is Number -> nowField.toInt() == 1
                    is String -> nowField.equals("1", ignoreCase = true) || nowField.equals("true", ignoreCase = true)
                    else -> false
                }
            } ?: -1
        val base = if (nowIdx >= 0) nowIdx else 0
        val now = epgFieldText(arr.opt(base))
        val next =
            if (base + 1 < arr.length()) epgFieldText(arr.opt(base + 1)) else ""
        return ShortEpg(now, next)
    }

    /**
     * Turns an EPG field into display text. Strings and numbers are used directly; objects are
     * searched for title, name, programme, then program. JSON null and other types give "".
     */
    private fun epgFieldText(value: Any?): String {
        if (value == null || value == JSONObject.NULL) return ""
        return when (value) {
            is String, is Number -> decodeEpgText(value.toString())
            is JSONObject ->
                decodeEpgText(value.optString("title"))
                    .ifBlank { decodeEpgText(value.optString("name")) }
                    .ifBlank { decodeEpgText(value.optString("programme")) }
                    .ifBlank { decodeEpgText(value.optString("program")) }
            else -> ""
        }
    }

    /**
     * Some feeds send titles as Base64. Text is decoded only when it looks like Base64 and the
     * decoded result looks like readable words; otherwise the trimmed input is returned unchanged,
     * so plain titles pass through.
     */
    private fun decodeEpgText(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return ""
        // Short strings, strings with spaces and lengths not divisible by 4 cannot be this kind of
        // Base64. Example: "Jornal" has 6 characters and is returned as is.
        if (trimmed.length < 12 || trimmed.contains(' ') || trimmed.length % 4 != 0) {
            return trimmed
        }
        if (!Regex("").matches(trimmed)) return trimmed
        val decoded =
            runCatching {
                String(Base64.decode(trimmed, Base64.DEFAULT), Charsets.UTF_8).trim()
            }.getOrNull() ?: return trimmed
        // Decoded output shorter than 3 characters or without any letter is treated as a false
        // positive.
        if (decoded.length < 3 || decoded.none { it.isLetter() }) return trimmed
        // Control characters other than newline, carriage return and tab mean the bytes were not
        // text, so the original is kept.
        if (decoded.any { it.code < 32 && it != '\n' && it != '\r' && it != '\t' }) return trimmed
        return decoded
    }

    /**
     * Returns a playable URL. In bridge mode it is built locally without a request; otherwise the
     * panel is asked, and a missing URL is thrown as an error.
     */
    fun resolvePlayUrl(
        session: SessionStore,
        kind: String,
        streamId: String,
        ext: String = "",
    ): String {
        if (session.isBridge) {
            val extClean = ext.takeIf { it.isNotBlank() }.orEmpty()
            // Any kind other than "movie" or "series" is played as live.
            return when (kind) {
                "movie" ->
                    bridgeMediaUrl(
                        session.dnsBaseUrl,
                        session.username,
                        session.password,
                        "movie",
                        streamId,
                        extClean,
                    )
                "series" ->
                    bridgeMediaUrl(
                        session.dnsBaseUrl,
                        session.username,
                        session.password,
                        "series",
                        streamId,
                        extClean,
                    )
                else ->
                    bridgeMediaUrl(
                        session.dnsBaseUrl,
                        session.username,
                        session.password,
                        "live",
                        streamId,
                        extClean,
                    )
            }
        }
        // Each kind uses its own panel endpoint; series episodes are addressed by episode_id.
        val data =
            if (kind == "movie") {
                val params =
                    buildMap<String, String> {
                        put("token", session.token)
                        put("", streamId)
                        put("stream_id", streamId)
                        if (ext.isNotBlank()) put("", ext)
                    }
                panelGet("/api/android/vod-play.php", params)
            } else if (kind == "series") {
                val params =
                    buildMap<String, String> {
                        put("token", session.token)
                        put("episode_id", streamId)
                        if (ext.isNotBlank()) put("", ext) else put("", "")
                    }
                panelGet("/api/android/series-play.php", params)
            } else {
                panelGet(
                    "/api/android/play.php",
                    mapOf(
                        "token" to session.token,
                        "type" to "live",
                        "" to streamId,
                        "" to ext.ifBlank { "" },
                    ),
                )
            }
        // A body without a success flag is accepted; only an explicit false throws.
        if (!data.optBoolean("success", true)) {
            throw IllegalStateException(
                data.optString("message").ifBlank { "Falha ao obter URL de play" },
            )
        }
        // The URL may come back as stream_url, url or play_url, and they are tried in that order.
        val url =
            data.optString("stream_url")
                .ifBlank { data.optString("url") }
                .ifBlank { data.optString("play_url") }
        if (url.isBlank()) throw IllegalStateException("A API nao retornou stream_url")
        return url
    }

    /**
     * Builds the panel URL with OkHttp so query keys and values are percent-encoded. toHttpUrl
     * throws IllegalArgumentException when panelBase plus path is not a valid http(s) URL.
     */
    private fun panelGet(
        path: String,
        params: Map<String, String>,
    ): JSONObject {
        val base = (panelBase.trimEnd(*charArrayOf()) + path).toHttpUrl().newBuilder()
        params.forEach { (k, v) -> base.addQueryParameter(k, v) }
        return rawGetJson(base.build().toString())
    }

    /**
     * Performs a GET and returns a JSONObject. Non-2xx responses throw "HTTP <code>" before the
     * body is parsed, and unparseable bodies throw "Resposta JSON invalida".
     */
    private fun rawGetJson(url: String): JSONObject {
        val req =
            Request.Builder()
                .url(url)
                .get()
                .header("Accept", "application/json")
                .build()
        client.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                throw IllegalStateException("HTTP ${resp.code}")
            }
            val cleaned = stripBom(raw)
            // A top-level array is wrapped as {"items": [...]}, which unwrapItems checks first, so
            // array and object responses are handled by the same callers.
            if (cleaned.startsWith("[")) {
                return JSONObject().put("items", JSONArray(cleaned))
            }
            return runCatching { parseJsonObject(cleaned) }
                .getOrElse { throw IllegalStateException("Resposta JSON invalida") }
        }
    }

    /**
     * Also trims surrounding whitespace, so a body padded with blank lines still starts with '{'
     * or '['.
     */
    private fun stripBom(raw: String): String =
        raw.trimStart(*charArrayOf()).trim()

    /**
     * Throws JSONException for text that is not a JSON object; every caller wraps this in
     * runCatching.
     */
    private fun parseJsonObject(raw: String): JSONObject =
        JSONObject(stripBom(raw))

    /**
     * Anything that is not a JSONArray yields an empty list, and array elements that are not
     * objects are skipped.
     */
    private fun unwrapItems(o: Any?): List<JSONObject> {
        val arr = o as? JSONArray ?: return emptyList()
        return buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.let { add(it) }
            }
        }
    }

    /**
     * Looks for the row list under known keys in a fixed order and returns the first non-empty
     * one. Example: {"data":{"streams":[{...}]}} misses items and data, then finds data.streams.
     * When no key matches, an empty list is returned rather than an error.
     */
    private fun unwrapItems(data: JSONObject): List<JSONObject> {
        unwrapItems(data.opt("items")).takeIf { it.isNotEmpty() }?.let { return it }
        unwrapItems(data.opt("data")).takeIf { it.isNotEmpty() }?.let { return it }
        data.optJSONObject("data")?.let { inner ->
            unwrapItems(inner.opt("items")).takeIf { it.isNotEmpty() }?.let { return it }
            unwrapItems(inner.opt("streams")).takeIf { it.isNotEmpty() }?.let { return it }
            unwrapItems(inner.opt("movies")).takeIf { it.isNotEmpty() }?.let { return it }
            unwrapItems(inner.opt("series")).takeIf { it.isNotEmpty() }?.let { return it }
        }
        unwrapItems(data.opt("results")).takeIf { it.isNotEmpty() }?.let { return it }
        unwrapItems(data.opt("categories")).takeIf { it.isNotEmpty() }?.let { return it }
        unwrapItems(data.opt("streams")).takeIf { it.isNotEmpty() }?.let { return it }
        unwrapItems(data.opt("movies")).takeIf { it.isNotEmpty() }?.let { return it }
        unwrapItems(data.opt("series")).takeIf { it.isNotEmpty() }?.let { return it }
        return emptyList()
    }

    /**
     * An array is treated as a single season "1"; an object maps season keys to episode arrays.
     * Seasons with no valid episodes are left out.
     */
    private fun parseSeriesEpisodes(episodesNode: Any?): List<SeriesSeason> {
        if (episodesNode == null) return emptyList()
        val seasons = mutableListOf<SeriesSeason>()
        when (episodesNode) {
            is JSONArray -> {
                val episodes = parseEpisodeArray(episodesNode, "1")
                if (episodes.isNotEmpty()) {
                    seasons.add(SeriesSeason("1", episodes))
                }
            }
            is JSONObject -> {
                // Numeric keys sort by value, so "1","2","10" stay in that order instead of the
                // string order "1","10","2". A pair where either key is not numeric is compared as
                // strings.
                episodesNode.keys().asSequence()
                    .sortedWith { a, b ->
                        val ai = a.toIntOrNull()
                        val bi = b.toIntOrNull()
                        when {
                            ai != null && bi != null -> ai.compareTo(bi)
                            else -> a.compareTo(b)
                        }
                    }
                    .forEach { seasonKey ->
                        val arr = episodesNode.optJSONArray(seasonKey) ?: return@forEach
                        val episodes = parseEpisodeArray(arr, seasonKey)
                        if (episodes.isNotEmpty()) {
                            seasons.add(SeriesSeason(number = seasonKey, episodes = episodes))
                        }
                    }
            }
        }
        return seasons
    }

    /**
     * Builds episodes for one season, skipping entries that are not objects or have no id.
     */
    private fun parseEpisodeArray(
        arr: JSONArray,
        season: String,
    ): List<SeriesEpisode> =
        buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                val ep = arr.optJSONObject(i) ?: continue
                val id =
                    ep.optString("")
                        .ifBlank { ep.optString("episode_id") }
                        .ifBlank { ep.optString("stream_id") }
                if (id.isBlank()) continue
                add(
                    SeriesEpisode(
                        id = id,
                        title = ep.optString("title").ifBlank { ep.optString("name") }.ifBlank { "Episodio ${i + 1}" },
                        season = season,
                        containerExtension = ep.optString("container_extension").ifBlank { ep.optString("") }.ifBlank { "" }.removePrefix(".").lowercase(),
                    ),
                )
            }
        }

    /**
     * Builds the provider's direct media path dns/type/user/pass/id.ext. Username and password are
     * form-encoded (a space becomes '+'), while streamId is inserted as is.
     */
    private fun bridgeMediaUrl(
        dns: String,
        username: String,
        password: String,
        type: String,
        streamId: String,
        ext: String,
    ): String {
        val enc = URLEncoder.encode(username, "UTF-8")
        val pass = URLEncoder.encode(password, "UTF-8")
        val extNorm = ext.replace(Regex(""), "").ifBlank { "" }
        return "${dns.trimEnd(*charArrayOf())}/$type/$enc/$pass/$streamId.$extNorm"
    }

    /**
     * Builds the player_api.php query by hand. Credentials and extra pairs are form-encoded, the
     * action is appended raw, and extra pairs keep their map order.
     */
    private fun playerApi(
        dns: String,
        user: String,
        pass: String,
        action: String? = null,
        extra: Map<String, String> = emptyMap(),
    ): String =
        buildString {
            append(dns.trimEnd(*charArrayOf()))
            append("/player_api.php")
            append("?username=")
            append(URLEncoder.encode(user, "UTF-8"))
            append("&password=")
            append(URLEncoder.encode(pass, "UTF-8"))
            // Without an action the provider returns account info, which is what
            // bridgeAccountStatus relies on.
            if (!action.isNullOrBlank()) {
                append("&action=")
                append(action)
            }
            extra.forEach { (k, v) ->
                append('&')
                append(URLEncoder.encode(k, "UTF-8"))
                append('=')
                append(URLEncoder.encode(v, "UTF-8"))
            }
        }

    /** Endpoint canônico Android com fallback para alias SmartTV. */
    private fun panelGetAndroidOrSmartTv(
        androidPath: String,
        smartTvPath: String,
        params: Map<String, String>,
    ): JSONObject =
        runCatching { panelGetRequireSuccess(androidPath, params) }
            .getOrElse { panelGetRequireSuccess(smartTvPath, params) }

    /**
     * Throws only when the body carries success=false explicitly; a body without the flag is
     * returned as success.
     */
    private fun panelGetRequireSuccess(
        path: String,
        params: Map<String, String>,
    ): JSONObject {
        val data = panelGet(path, params)
        if (data.has("success") && !data.optBoolean("success", true)) {
            val msg = data.optString("message").ifBlank { "Falha no painel" }
            throw IllegalStateException(msg)
        }
        return data
    }

    /** Timestamp de inclusão/atualização informado pelo servidor (o maior entre added e last_modified). */
    private fun recentTimestamp(row: JSONObject): Long {
        // Picks the larger of the added time and either spelling of the modified time. Example:
        // added=100 and last_modified=250 give 250; with none present the result is 0.
        val added = parseUnixTs(row, "added")
        val modified =
            maxOf(
                parseUnixTs(row, "last_modified"),
                parseUnixTs(row, "lastModified"),
            )
        return if (modified > added) modified else added
    }

    /**
     * Missing keys and JSON null give 0. Positive numbers are taken directly; otherwise the
     * trimmed text is parsed, and text that is not a number gives 0.
     */
    private fun parseUnixTs(row: JSONObject, key: String): Long {
        if (!row.has(key) || row.isNull(key)) return 0L
        row.optLong(key, 0L).takeIf { it > 0L }?.let { return it }
        return row.optString(key).trim().toLongOrNull() ?: 0L
    }

    /**
     * Itens novos primeiro (maior [timestamp]); empates mantêm a ordem da API.
     */
    private inline fun <T> List<T>.recentFirst(crossinline timestamp: (T) -> Long): List<T> {
        // Lists with fewer than two items are returned unchanged without sorting.
        if (size < 2) return this
        // sortedWith is stable, so equal timestamps keep their API order. Zero or negative
        // timestamps sort last. Example: timestamps [0, 5, 9] become [9, 5, 0].
        return sortedWith { a, b ->
            val ta = timestamp(a)
            val tb = timestamp(b)
            when {
                ta <= 0L && tb <= 0L -> 0
                ta <= 0L -> 1
                tb <= 0L -> -1
                else -> tb.compareTo(ta)
            }
        }
    }

    /**
     * Maps a movie-info response, from the panel or the provider, to VodMovieDetail. It searches
     * the top level, then "info", then "movie_data", and fills gaps from the caller's fallbacks.
     */
    private fun parseVodInfo(
        json: JSONObject,
        vodId: String,
        fallbackTitle: String,
        fallbackCover: String,
        fallbackExt: String,
    ): VodMovieDetail {
        val root = flattenDataObject(json)
        val info = root.optJSONObject("info") ?: JSONObject()
        val movieData = root.optJSONObject("movie_data") ?: JSONObject()

        // For each key, root, info and movie_data are checked before moving to the next key, so an
        // earlier key in any container beats a later key in root. Values go through decodeEpgText
        // in case they are Base64.
        fun pick(vararg keys: String): String {
            for (key in keys) {
                val v =
                    root.optString(key).ifBlank { info.optString(key) }
                        .ifBlank { movieData.optString(key) }.trim()
                if (v.isNotBlank()) return decodeEpgText(v)
            }
            return ""
        }

        val title = pick("name", "title").ifBlank { fallbackTitle }.ifBlank { "Filme $vodId" }
        // Relative or protocol-relative cover paths are normalized by absUrl.
        val cover = absUrl(
            pick("cover", "cover_big", "movie_image", "stream_icon", "poster", "image").ifBlank { fallbackCover },
        )
        // Backdrop falls back to the cover, so it is only blank when the cover is blank too.
        val backdrop =
            absUrl(
                firstBackdrop(root).ifBlank { firstBackdrop(info) }.ifBlank { cover },
            )
        // A plain actors text is preferred; otherwise the cast field is flattened into a
        // comma-separated string.
        val actorsString =
            pick("actors", "stars").ifBlank { castValueAsActorsString(root.opt("cast")) }
                .ifBlank { castValueAsActorsString(info.opt("cast")) }
        val castField = parseCastFlexible(root.opt("cast")).ifEmpty { parseCastFlexible(info.opt("cast")) }
        // Structured cast wins over names split from actorsString, and either way the list is
        // capped at 12.
        val cast = castField.ifEmpty { parseActorsString(actorsString) }.take(12)
        val year =
            pick("year").take(4).ifBlank {
                Regex("").find(pick("releasedate", "releaseDate", "release_date"))?.groupValues?.getOrNull(1).orEmpty()
            }
        // The container extension is read only from movie_data or the top level, never from info,
        // before the caller's fallback.
        val ext =
            movieData.optString("container_extension").ifBlank { root.optString("container_extension") }
                .ifBlank { fallbackExt }.removePrefix(".").lowercase().ifBlank { "" }
        return VodMovieDetail(
            id = vodId,
            name = title,
            plot = pick("plot", "description", "overview", "sinopse", "synopsis", "storyline", ""),
            genre = pick("genre", "genres"),
            rating = pick("rating", "vote_average", "imdb_rating"),
            duration = pick("duration", "runtime"),
            year = year,
            director = pick("director"),
            cover = cover,
            backdrop = backdrop,
            country = pick(""),
            actors = actorsString,
            cast = cast,
            containerExtension = ext,
        )
    }

    /**
     * Series counterpart of parseVodInfo; pick searches only the top level and info, and seasons
     * come from an "episodes" node.
     */
    private fun parseSeriesInfo(
        json: JSONObject,
        seriesId: String,
        fallbackTitle: String,
        fallbackCover: String,
    ): SeriesDetail {
        val root = flattenDataObject(json)
        val info = root.optJSONObject("info") ?: JSONObject()

        fun pick(vararg keys: String): String {
            for (key in keys) {
                val v =
                    root.optString(key).ifBlank { info.optString(key) }.trim()
                if (v.isNotBlank()) return decodeEpgText(v)
            }
            return ""
        }

        val title = pick("name", "title").ifBlank { fallbackTitle }.ifBlank { "Serie $seriesId" }
        val cover = absUrl(
            pick("cover", "cover_big", "movie_image", "stream_icon", "poster", "image", "series_cover").ifBlank { fallbackCover },
        )
        val backdrop =
            absUrl(
                firstBackdrop(root).ifBlank { firstBackdrop(info) }.ifBlank { cover },
            )
        val actorsString =
            pick("actors", "stars").ifBlank { castValueAsActorsString(root.opt("cast")) }
                .ifBlank { castValueAsActorsString(info.opt("cast")) }
        val castField = parseCastFlexible(root.opt("cast")).ifEmpty { parseCastFlexible(info.opt("cast")) }
        val cast = castField.ifEmpty { parseActorsString(actorsString) }.take(12)
        val year =
            pick("year").take(4).ifBlank {
                Regex("").find(pick("releasedate", "releaseDate", "release_date"))?.groupValues?.getOrNull(1).orEmpty()
            }
        // Top-level episodes win over info.episodes; without either, the detail has no seasons,
        // which seriesInfo treats as a reason to ask the provider.
        val episodesNode:Any? =
            when {
                root.has("episodes") -> root.get("episodes")
                info.has("episodes") -> info.get("episodes")
                else -> null
            }
        return SeriesDetail(
            id = seriesId,
            name = title,
            plot = pick("plot", "description", "overview", "sinopse", "synopsis", "storyline", ""),
            genre = pick("genre", "genres"),
            rating = pick("rating", "vote_average", "imdb_rating"),
            duration = pick("duration", "runtime"),
            year = year,
            director = pick("director"),
            cover = cover,
            backdrop = backdrop,
            country = pick(""),
            actors = actorsString,
            cast = cast,
            seasons = parseSeriesEpisodes(episodesNode),
        )
    }

    /**
     * Lifts the keys of a nested "data" object to the top level while the outer keys win on
     * conflict. Example: {"name":"A","data":{"name":"B","plot":"P"}} becomes
     * {"name":"A","plot":"P"}. A missing or empty data object returns the input unchanged.
     */
    private fun flattenDataObject(json: JSONObject): JSONObject {
        val inner = json.optJSONObject("data") ?: return json
        if (inner.length() == 0) return json
        val merged = JSONObject()
        json.keys().forEach { key ->
            if (key != "data") merged.put(key, json.get(key))
        }
        inner.keys().forEach { key ->
            if (!merged.has(key)) merged.put(key, inner.get(key))
        }
        return merged
    }

    /**
     * backdrop_path may be a string or an array, whose first element is used; then backdrop and
     * backdrop_url are tried.
     */
    private fun firstBackdrop(obj: JSONObject): String {
        when (val backdrop = obj.opt("backdrop_path")) {
            is String ->
                if (backdrop.isNotBlank()) return backdrop
            is JSONArray -> backdrop.optString(0).takeIf { it.isNotBlank() }?.let { return it }
        }
        return obj.optString("backdrop").ifBlank { obj.optString("backdrop_url") }
    }

    /**
     * Accepts a cast array or a single string; any other JSON type yields no cast.
     */
    private fun parseCastFlexible(value: Any?): List<CastMember> {
        if (value == null || value == JSONObject.NULL) return emptyList()
        return when (value) {
            is JSONArray -> parseCastArray(value)
            is String -> parseActorsString(castDisplayName(value))
            else -> emptyList()
        }
    }

    /**
     * Produces a comma-separated name list. Array entries may be objects with name or actor, or
     * plain strings, and blank names are skipped.
     */
    private fun castValueAsActorsString(value: Any?): String =
        when (value) {
            is String -> castDisplayName(value)
            is JSONArray ->
                buildString {
                    for (i in 0 until value.length()) {
                        val item = value.optJSONObject(i)
                        val name =
                            if (item != null) {
                                item.optString("name").ifBlank { item.optString("actor") }
                            } else {
                                value.optString(i)
                            }
                        val display = castDisplayName(name)
                        if (display.isNotBlank()) {
                            if (isNotEmpty()) append(", ")
                            append(display)
                        }
                    }
                }
            else -> ""
        }

    /**
     * Reads at most 12 members. Plain string entries become name-only members, and object entries
     * without a usable name are skipped.
     */
    private fun parseCastArray(arr: JSONArray): List<CastMember> =
        buildList(minOf(arr.length(), 12)) {
            for (i in 0 until arr.length()) {
                if (size >= 12) break
                // Read before the object check so that string entries can still be used when
                // optJSONObject returns null.
                val raw = arr.optString(i, "")
                val item = arr.optJSONObject(i)
                if (item == null) {
                    val scalar = castDisplayName(raw)
                    if (scalar.isNotBlank()) {
                        add(CastMember(name = scalar))
                    }
                    continue
                }
                val name =
                    castDisplayName(
                        item.optString("name").ifBlank { item.optString("actor") }
                            .ifBlank { item.optString("original_name") },
                    )
                if (name.isNotBlank()) {
                    val character =
                        castDisplayName(
                            item.optString("character").ifBlank { item.optString("role") }
                                .ifBlank { item.optString("character_name") },
                        )
                    // Photo keys are tried in order, and relative paths are expanded by
                    // absCastPhoto.
                    val photo =
                        absCastPhoto(
                            item.optString("photo")
                                .ifBlank { item.optString("image") }
                                .ifBlank { item.optString("profile_path") }
                                .ifBlank { item.optString("profile") },
                        )
                    add(CastMember(name = name, character = character, photo = photo))
                }
            }
        }

    /**
     * Splits a free-text actor list into name-only members, dropping blank parts and parts of 80
     * or more characters, and keeps at most 12.
     */
    private fun parseActorsString(actors: String): List<CastMember> {
        if (actors.isBlank()) return emptyList()
        return actors.split(Regex("")).mapNotNull { part ->
            castDisplayName(part).takeIf { it.isNotBlank() && it.length < 80 }?.let { CastMember(name = it) }
        }.take(12)
    }

    private fun castDisplayName(raw: String): String = raw.trim()

    private fun absCastPhoto(raw: String): String {
        val t = raw.trim()
        if (t.isEmpty()) return ""
        if (t.startsWith("http://", true) || t.startsWith("https://", true)) return t
        val path = if (t.startsWith("/")) t else "/$t"
        return "https://image.tmdb.org/t/p/w185$path"
    }

    /**
     * Protocol-relative URLs get https. Other relative paths are returned unchanged because there
     * is no host to resolve them against.
     */
    private fun absUrl(raw: String): String {
        val t = raw.trim()
        if (t.isEmpty()) return ""
        if (t.startsWith("http://", true) || t.startsWith("https://", true)) return t
        if (t.startsWith("//")) return "https:$t"
        return t
    }
}
