/*
 * Keeps a process-wide, in-memory cache of catalogue data: category lists, item lists per
 * category, movie and series details, and short EPG entries per stream. Every accessor is
 * @Synchronized on the object, so all reads and writes share one lock. Category lists are plain
 * nullable fields. Keyed data sit in size-capped, access-ordered maps, and only EPG entries also
 * expire by age. clear() drops everything at once.
 */
package com.jalnodex.androidtv.data

object ContentCache {
    private const val MAX_LISTS = 40
    private const val MAX_DETAILS = 50
    private const val MAX_EPG = 120
    /**
     * Default age limit for epg(): 15 × 60 × 1000 = 900,000 ms, which is fifteen minutes.
     */
    const val EPG_TTL_MS: Long = 15L * 60L * 1000L

    /**
     * Null means nothing has been stored since start-up or since the last clear(), so callers can
     * tell "not loaded" apart from an empty list.
     */
    private var liveCategories: List<LiveCategory>? = null
    private var movieCategories: List<VodCategory>? = null
    private var seriesCategories: List<VodCategory>? = null

    // Access-ordered maps that drop the least recently used entry once over their limit.
    private val channelsByCategory = object : LinkedHashMap<String, List<LiveChannel>>(16, 0.75f, true) {
        // LinkedHashMap calls this after each insert. With MAX_LISTS = 40, storing a 41st category
        // drops the one least recently read or written.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<LiveChannel>>?): Boolean =
            size > MAX_LISTS
    }
    private val moviesByCategory = object : LinkedHashMap<String, List<VodMovie>>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<VodMovie>>?): Boolean =
            size > MAX_LISTS
    }
    private val seriesByCategory = object : LinkedHashMap<String, List<SeriesItem>>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<SeriesItem>>?): Boolean =
            size > MAX_LISTS
    }
    private val movieDetails = object : LinkedHashMap<String, VodMovieDetail>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, VodMovieDetail>?): Boolean =
            size > MAX_DETAILS
    }
    private val seriesDetails = object : LinkedHashMap<String, SeriesDetail>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, SeriesDetail>?): Boolean =
            size > MAX_DETAILS
    }
    // Each entry holds the time it was stored and the EPG data.
    private val epgByStream = object : LinkedHashMap<String, Pair<Long, ShortEpg>>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<Long, ShortEpg>>?): Boolean =
            size > MAX_EPG
    }

    /**
     * Resets every field and map under one lock, so no caller sees a half-cleared cache.
     */
    @Synchronized
    fun clear() {
        liveCategories = null
        movieCategories = null
        seriesCategories = null
        channelsByCategory.clear()
        moviesByCategory.clear()
        seriesByCategory.clear()
        movieDetails.clear()
        seriesDetails.clear()
        epgByStream.clear()
    }

    @Synchronized fun liveCategories(): List<LiveCategory>? = liveCategories
    @Synchronized fun putLiveCategories(rows: List<LiveCategory>) {
        liveCategories = rows
    }

    @Synchronized fun channels(categoryId: String): List<LiveChannel>? = channelsByCategory[categoryId]
    @Synchronized fun putChannels(categoryId: String, rows: List<LiveChannel>) {
        // Blank ids are never stored, so a lookup with a blank id always gets null.
        if (categoryId.isBlank()) return
        channelsByCategory[categoryId] = rows
    }

    /**
     * The stored timestamp is the write time. For an entry stored at t, a read at t+899,999
     * returns it and a read at t+900,000 returns null.
     */
    @Synchronized fun epg(streamId: String, ttlMs: Long = EPG_TTL_MS): ShortEpg? {
        if (streamId.isBlank()) return null
        // With access order, this read moves the entry to most-recent even when it has expired.
        // Expired entries stay in the map until evicted or overwritten.
        val (at, value) = epgByStream[streamId] ?: return null
        return if (System.currentTimeMillis() - at < ttlMs) value else null
    }

    @Synchronized fun putEpg(streamId: String, epg: ShortEpg) {
        if (streamId.isBlank()) return
        // An EPG with neither a current nor a next title replaces any older entry with nothing, so
        // epg() returns null afterwards.
        if (epg.nowTitle.isBlank() && epg.nextTitle.isBlank()) {
            epgByStream.remove(streamId)
            return
        }
        epgByStream[streamId] = System.currentTimeMillis() to epg
    }

    @Synchronized fun movieCategories(): List<VodCategory>? = movieCategories
    @Synchronized fun putMovieCategories(rows: List<VodCategory>) {
        movieCategories = rows
    }

    @Synchronized fun seriesCategories(): List<VodCategory>? = seriesCategories
    @Synchronized fun putSeriesCategories(rows: List<VodCategory>) {
        seriesCategories = rows
    }

    @Synchronized fun movies(categoryId: String): List<VodMovie>? = moviesByCategory[categoryId]
    @Synchronized fun putMovies(categoryId: String, rows: List<VodMovie>) {
        if (categoryId.isBlank()) return
        moviesByCategory[categoryId] = rows
    }

    @Synchronized fun series(categoryId: String): List<SeriesItem>? = seriesByCategory[categoryId]
    @Synchronized fun putSeries(categoryId: String, rows: List<SeriesItem>) {
        if (categoryId.isBlank()) return
        seriesByCategory[categoryId] = rows
    }

    /**
     * The blank check mirrors putMovieDetail, which never stores a blank id.
     */
    @Synchronized fun movieDetail(id: String): VodMovieDetail? =
        if (id.isBlank()) null else movieDetails[id]

    @Synchronized fun putMovieDetail(detail: VodMovieDetail) {
        if (detail.id.isBlank()) return
        movieDetails[detail.id] = detail
    }

    @Synchronized fun seriesDetail(id: String): SeriesDetail? =
        if (id.isBlank()) null else seriesDetails[id]

    @Synchronized fun putSeriesDetail(detail: SeriesDetail) {
        if (detail.id.isBlank()) return
        // A detail without seasons evicts the existing entry instead of caching it, so the next
        // seriesDetail call returns null.
        if (detail.seasons.isEmpty()) {
            seriesDetails.remove(detail.id)
            return
        }
        seriesDetails[detail.id] = detail
    }
}
