/*
 * Keeps each account's favorites, a "continue watching" queue and playback progress in
 * SharedPreferences. Each list is stored as a JSON array string under a key built from the
 * session's provider code and username. Nothing is cached: every read parses the stored array
 * again through lenient mappers, and every toggle or progress save reads the whole list, changes
 * it and writes it back. Progress is stored separately as "position|duration" strings per item,
 * and resume positions, percentages and remaining-time labels are computed from it. Session values
 * are read each time a key is built, so switching account changes which lists are visible.
 */
package com.jalnodex.androidtv.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Favoritos + "Seguir viendo" del usuario actual, persistidos localmente en
 * SharedPreferences.
 *
 * Claves por usuario (provider+user).
 */

private fun JSONObject.str(vararg keys: String): String {
    // Returns the first key whose trimmed value is non-blank, or "" if none is. For example,
    // {"name":" ","title":"X"} read with ("name","title") gives "X".
    for (k in keys) {
        val v = optString(k, "").trim()
        if (v.isNotBlank()) return v
    }
    return ""
}

private fun JSONObject.toFavLive(): FavLive? {
    // An entry with neither stream_id nor id maps to null, and readList's mapNotNull then drops it
    // from the list.
    val id = str("stream_id", "id"); if (id.isBlank()) return null
    return FavLive(id, str("name", "title", "stream_display_name").ifBlank { "Canal $id" }, str("stream_icon", "image"))
}

private fun JSONObject.toFavMovie(): FavMovie? {
    val id = str("stream_id", "id"); if (id.isBlank()) return null
    // Blank fields stay "", except the title, which falls back to "Filme <id>", and the extension,
    // which falls back to "mp4".
    return FavMovie(id,
        str("name", "title", "stream_display_name").ifBlank { "Filme $id" },
        str("cover", "cover_big", "movie_image", "image"),
        str("plot"), str("genre"), str("rating"), str("duration"),
        str("releasedate", "releaseDate", "year"),
        str("container_extension", "ext").ifBlank { "mp4" })
}

private fun JSONObject.toFavSeries(): FavSeries? {
    val id = str("series_id", "id"); if (id.isBlank()) return null
    return FavSeries(id,
        str("name", "title").ifBlank { "Serie $id" },
        str("cover", "cover_big", "image"),
        str("plot"), str("genre"), str("rating"),
        str("releaseDate", "releasedate", "year"))
}

private fun JSONObject.toContinueEpisode(): ContinueEpisode? {
    // Season and episode number stay strings and are "" when none of their alias fields is
    // present.
    val id = str("episode_id", "id"); if (id.isBlank()) return null
    return ContinueEpisode(id,
        str("title", "name").ifBlank { "Episodio" },
        str("season", "season_number", "season_num"),
        str("episode_num", "episode", "episode_number", "number"),
        str("series_id"), str("series_name"),
        str("series_cover", "cover", "cover_big"),
        str("container_extension", "ext").ifBlank { "mp4" })
}

/**
 * The session is consulted on every key build, not once at construction, so the store follows
 * whichever account is current.
 */
class WatchlistStore(context: Context, private val session: SessionStore) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // --- helpers ---
    private fun sanitize(s: String) = s.replace(Regex("[^a-zA-Z0-9._-]"), "_")
    /**
     * A blank provider becomes "default" and a blank user becomes "guest". Sanitizing turns any
     * character outside letters, digits, dot, underscore and hyphen into "_", so "a b@c" becomes
     * "a_b_c".
     */
    private fun scope(): Pair<String, String> {
        val code = sanitize(session.providerCode.ifBlank { "default" })
        val user = sanitize(session.username.ifBlank { "guest" })
        return code to user
    }
    private fun favKey(kind: String): String { val (c, u) = scope(); return "xplay.fav.$kind.$c.$u" }
    private fun contKey(kind: String): String { val (c, u) = scope(); return "xplay.cont.$kind.$c.$u" }
    /**
     * Provider "abc", user "jo", type "movie" and id "12" give the key
     * "xplay.prog.movie.abc.jo.12".
     */
    private fun progKey(type: String, id: String): String {
        val (c, u) = scope()
        return "xplay.prog.$type.$c.$u.${sanitize(id)}"
    }

    /**
     * A missing key, corrupt JSON or any parse exception yields an empty list instead of throwing.
     * Array elements that are not objects are skipped.
     */
    private fun <T : Any> readList(key: String, map: (JSONObject) -> T?): List<T> {
        val raw = prefs.getString(key, "") ?: ""
        if (raw.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(map) }
        } catch (_: Exception) { emptyList() }
    }

    private fun saveList(key: String, items: List<JSONObject>) {
        val arr = JSONArray()
        items.forEach { arr.put(it) }
        // apply() persists asynchronously but updates the in-memory preferences at once, so the
        // next read in this process already sees the new list.
        prefs.edit().putString(key, arr.toString()).apply()
    }

    // ================== FAVORITOS ==================

    fun getLiveFavorites(): List<FavLive> = readList(favKey(KIND_LIVE)) { it.toFavLive() }
    fun getMovieFavorites(): List<FavMovie> = readList(favKey(KIND_MOVIES)) { it.toFavMovie() }
    fun getSeriesFavorites(): List<FavSeries> = readList(favKey(KIND_SERIES)) { it.toFavSeries() }

    /**
     * A blank id never counts as a favorite, even if a stored entry somehow matched it.
     */
    fun isLiveFavorite(id: String) = id.isNotBlank() && getLiveFavorites().any { it.id == id }
    fun isMovieFavorite(id: String) = id.isNotBlank() && getMovieFavorites().any { it.id == id }
    fun isSeriesFavorite(id: String) = id.isNotBlank() && getSeriesFavorites().any { it.id == id }

    /** Alterna y devuelve el nuevo estado (true = ahora es favorito). */
    fun toggleLive(channel: LiveChannel): Boolean {
        // The ifBlank lambda returns false from toggleLive itself, so nothing is written.
        val id = channel.id.ifBlank { return false }
        val list = getLiveFavorites().toMutableList()
        // removeAll also clears duplicate entries with the same id. When nothing was removed, the
        // new favorite is appended at the end.
        val existed = list.removeAll { it.id == id }
        if (!existed) list.add(FavLive(id, channel.name.ifBlank { "Canal $id" }, channel.logo))
        saveList(favKey(KIND_LIVE), list.map { it.toJson() })
        return !existed
    }

    fun toggleMovie(
        id: String, title: String, cover: String = "", ext: String = "mp4",
        plot: String = "", genre: String = "", rating: String = "",
        duration: String = "", year: String = "",
    ): Boolean {
        if (id.isBlank()) return false
        val list = getMovieFavorites().toMutableList()
        val existed = list.removeAll { it.id == id }
        if (!existed) list.add(FavMovie(id, title.ifBlank { "Filme $id" }, cover, plot, genre, rating, duration, year, ext.ifBlank { "mp4" }))
        saveList(favKey(KIND_MOVIES), list.map { it.toJson() })
        return !existed
    }

    fun toggleSeries(
        id: String, title: String, cover: String = "", plot: String = "",
        genre: String = "", rating: String = "", year: String = "",
    ): Boolean {
        if (id.isBlank()) return false
        val list = getSeriesFavorites().toMutableList()
        val existed = list.removeAll { it.id == id }
        if (!existed) list.add(FavSeries(id, title.ifBlank { "Serie $id" }, cover, plot, genre, rating, year))
        saveList(favKey(KIND_SERIES), list.map { it.toJson() })
        return !existed
    }

    /**
     * Parses all three favorite lists on every call.
     */
    fun favoritesTotalCount(): Int =
        getLiveFavorites().size + getMovieFavorites().size + getSeriesFavorites().size

    // ================== SEGUIR VIENDO ==================

    fun getContinueMovies(): List<FavMovie> = readList(contKey(KIND_MOVIES)) { it.toFavMovie() }
    fun getContinueEpisodes(): List<ContinueEpisode> = readList(contKey(KIND_SERIES)) { it.toContinueEpisode() }

    fun continueTotalCount(): Int = getContinueMovies().size + getContinueEpisodes().size

    /** Guarda el progreso de una película y la agrega a "seguir viendo" si corresponde. */
    fun saveMovieProgress(id: String, title: String, cover: String, ext: String, positionSec: Long, durationSec: Long) {
        // Zero or negative position or duration is ignored entirely: no progress is stored and the
        // continue list is left unchanged.
        if (id.isBlank() || positionSec <= 0 || durationSec <= 0) return
        saveProgressRaw(TYPE_MOVIE, id, positionSec, durationSec)
        addMovieToContinue(id, title, cover, ext)
    }

    /** Guarda el progreso de un episodio y lo agrega a "seguir viendo" si corresponde. */
    fun saveEpisodeProgress(episode: ContinueEpisode, positionSec: Long, durationSec: Long) {
        if (episode.id.isBlank() || positionSec <= 0 || durationSec <= 0) return
        saveProgressRaw(TYPE_EPISODE, episode.id, positionSec, durationSec)
        addEpisodeToContinue(episode)
    }

    private fun addMovieToContinue(id: String, title: String, cover: String, ext: String) {
        val list = getContinueMovies().toMutableList()
        val entry = FavMovie(id, title.ifBlank { "Filme $id" }, cover, containerExtension = ext.ifBlank { "mp4" })
        // The list is kept most-recent-first with no duplicates: the old entry for this id is
        // removed, at most CONTINUE_MAX - 1 others are kept, and the new entry goes in front. The
        // new entry carries only title, cover and extension, so plot, genre and similar fields
        // from an earlier entry are not kept.
        val kept = list.filterNot { it.id == id }.take(CONTINUE_MAX - 1)
        saveList(contKey(KIND_MOVIES), (listOf(entry) + kept).map { it.toJson() })
    }

    fun addEpisodeToContinue(episode: ContinueEpisode) {
        // This is public, so an episode can be queued without any progress being stored.
        val id = episode.id.ifBlank { return }
        val kept = getContinueEpisodes().filterNot { it.id == id }.take(CONTINUE_MAX - 1)
        saveList(contKey(KIND_SERIES), (listOf(episode) + kept).map { it.toJson() })
    }

    // ---- progreso crudo ----
    private fun saveProgressRaw(type: String, id: String, positionSec: Long, durationSec: Long) {
        prefs.edit().putString(progKey(type, id), "${positionSec.coerceAtLeast(0)}|${durationSec.coerceAtLeast(0)}").apply()
    }

    private fun progressPosition(type: String, id: String): Long {
        val raw = prefs.getString(progKey(type, id), "") ?: ""
        // A missing key gives "", which splits to [""]; toLongOrNull then yields null and the
        // result is 0.
        return raw.split("|").getOrNull(0)?.toLongOrNull() ?: 0L
    }

    private fun progressDuration(type: String, id: String): Long {
        val raw = prefs.getString(progKey(type, id), "") ?: ""
        return raw.split("|").getOrNull(1)?.toLongOrNull() ?: 0L
    }

    private fun progressPercent(type: String, id: String): Int =
        percent(progressPosition(type, id), progressDuration(type, id))

    private fun percent(position: Long, duration: Long): Int {
        if (position <= 0 || duration <= 0) return 0
        // Position 1800 of 3600 gives 50. A position past the duration is clamped to 100.
        return ((position * 100) / duration).toInt().coerceIn(0, 100)
    }

    /** Posición en segundos para reanudar, o 0 si no hay nada útil que retomar. */
    private fun resumeSecondsFor(type: String, id: String): Long {
        // Position 600 of 3600 is 16%, so playback resumes at 600. Position 3500 is 97%, so 0 is
        // returned. Position 25 is below 1% and also under 30 s, so it also gives 0.
        val position = progressPosition(type, id)
        val duration = progressDuration(type, id)
        val pct = percent(position, duration)
        // Solo reanuda si ya vio algo razonable y no está prácticamente terminado.
        return if (pct in 1..94 && position > 30) position else 0L
    }

    fun movieResumeSeconds(id: String) = resumeSecondsFor(TYPE_MOVIE, id)
    fun episodeResumeSeconds(id: String) = resumeSecondsFor(TYPE_EPISODE, id)
    fun movieProgressPercent(id: String) = progressPercent(TYPE_MOVIE, id)
    fun episodeProgressPercent(id: String) = progressPercent(TYPE_EPISODE, id)

    /** Etiqueta de progreso tipo: "1h 12m restantes · 42%". Vacía si no hay progreso. */
    fun progressLabel(type: String, id: String): String {
        val position = progressPosition(type, id)
        val duration = progressDuration(type, id)
        val pct = percent(position, duration)
        if (pct <= 0) return ""
        val remaining = (duration - position).coerceAtLeast(0)
        return "${formatDurationShort(remaining)} restantes · $pct%"
    }

    private fun formatDurationShort(seconds: Long): String {
        // Anything under 60 seconds also rounds down to "0 min", since minutes are truncated.
        if (seconds <= 0) return "0 min"
        val mins = seconds / 60
        val hours = mins / 60
        val m = mins % 60
        // Minutes are zero-padded only when hours are shown: 3900 s becomes "1h 05m", while 2700 s
        // becomes "45 min".
        return if (hours > 0) "${hours}h ${m.toString().padStart(2, '0')}m" else "${mins} min"
    }

    companion object {
        private const val PREFS = "xplay_watchlist"
        const val TYPE_MOVIE = "movie"
        const val TYPE_EPISODE = "episode"
        const val KIND_LIVE = "live"
        const val KIND_MOVIES = "movies"
        const val KIND_SERIES = "series"
        /**
         * The limit applies to the movie and episode continue lists separately, so the two
         * together can hold up to 20 entries.
         */
        const val CONTINUE_MAX = 10
    }
}
