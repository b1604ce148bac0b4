/*
 * Shows one series' header, season chips and episode list, and starts playback of a chosen
 * episode. onCreate reads the id, name and cover from the intent, wires the two adapters and the
 * action buttons, and shows a header built from those extras. It then calls loadDetail, which
 * takes the detail from ContentCache or fetches it on the IO dispatcher through PanelApi.
 * applyDetail copies the result into the fields and the seasons list, which then feed the
 * adapters, the favorite toggle and the PlayerActivity extras. selectedSeasonIndex and
 * episodeIndex are shared by the key handler, the adapter callbacks and the focus helpers, which
 * update them before requesting focus.
 */
package com.jalnodex.androidtv

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest

import com.jalnodex.androidtv.data.BrandTheme
import com.jalnodex.androidtv.data.ContentCache
import com.jalnodex.androidtv.data.PanelApi
import com.jalnodex.androidtv.data.SeriesDetail
import com.jalnodex.androidtv.data.SeriesSeason
import com.jalnodex.androidtv.data.SessionStore
import com.jalnodex.androidtv.data.WatchlistStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SeriesDetailActivity : AppCompatActivity() {

    private lateinit var session: SessionStore
    private lateinit var watchlist: WatchlistStore
    private lateinit var theme: BrandTheme

    private lateinit var imgBackdrop: ImageView
    private lateinit var imgPoster: ImageView
    private lateinit var txtTitle: TextView
    private lateinit var txtMeta: TextView
    private lateinit var txtPlot: TextView
    private lateinit var txtStatus: TextView
    private lateinit var listSeasons: RecyclerView
    private lateinit var listEpisodes: RecyclerView
    private lateinit var btnFavorite: TextView
    private lateinit var btnBack: TextView

    private lateinit var seasonAdapter: SeasonChipAdapter
    private lateinit var episodeAdapter: EpisodeCardAdapter

    /**
     * These start empty, and plot, genre, rating and year stay empty until applyDetail runs, so a
     * favorite toggled before loading stores them blank.
     */
    private var seriesId = ""
    private var seriesTitle = ""
    private var seriesCover = ""
    private var seriesPlot = ""
    private var seriesGenre = ""
    private var seriesRating = ""
    private var seriesYear = ""

    /**
     * Filled only by applyDetail, in the same order that bindSeasonsAndEpisodes hands to the
     * season adapter, so chip positions and indices here match.
     */
    private val seasons = ArrayList<SeriesSeason>()
    /**
     * Picks which season's episodes are shown, and which season playEpisode uses for the title and
     * the season extra.
     */
    private var selectedSeasonIndex = 0
    /**
     * Last focused episode position, reset to 0 whenever a season's episodes are submitted; the
     * key handler uses it to decide when Up or Down leaves the list.
     */
    private var episodeIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FormFactor.applyProfileOrientation(this)
        FormFactor.applyImmersivePhone(this)

        session = SessionStore(applicationContext)
        watchlist = WatchlistStore(applicationContext, session)
        theme = BrandTheme(applicationContext)

        setContentView(R.layout.activity_series_detail)

        // A missing extra becomes an empty string, and the blank-id check below turns that into
        // the error state.
        seriesId = intent.getStringExtra(EXTRA_SERIES_ID).orEmpty()
        seriesTitle = intent.getStringExtra(EXTRA_SERIES_NAME).orEmpty()
        seriesCover = intent.getStringExtra(EXTRA_COVER).orEmpty()

        imgBackdrop = findViewById(R.id.imgBackdrop)
        imgPoster = findViewById(R.id.imgPoster)
        txtTitle = findViewById(R.id.txtTitle)
        txtMeta = findViewById(R.id.txtMeta)
        txtPlot = findViewById(R.id.txtPlot)
        txtStatus = findViewById(R.id.txtStatus)
        listSeasons = findViewById(R.id.listSeasons)
        listEpisodes = findViewById(R.id.listEpisodes)
        btnFavorite = findViewById(R.id.btnFavorite)
        btnBack = findViewById(R.id.btnBack)

        // Focus and click on a chip both switch the shown episodes, but only a click moves focus
        // into the episode list, so stepping along the chips keeps focus in the row.
        seasonAdapter = SeasonChipAdapter(
            theme = theme,
            onFocused = { index ->
                selectedSeasonIndex = index
                seasonAdapter.setSelected(index)
                applyEpisodesForSeason(index, requestFocus = false)
            },
            onClick = { index ->
                selectedSeasonIndex = index
                seasonAdapter.setSelected(index)
                applyEpisodesForSeason(index, requestFocus = true)
            },
        )
        // Focus reports keep episodeIndex on the D-pad position; a click plays the episode at that
        // adapter position.
        episodeAdapter = EpisodeCardAdapter(
            theme,
            onFocused = { pos -> episodeIndex = pos },
            onClick = { pos -> playEpisode(pos) },
        )
        listSeasons.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        listSeasons.adapter = seasonAdapter
        // The lists take no focus themselves, and FOCUS_AFTER_DESCENDANTS gives it to the item
        // views first, so requestChildFocus lands on a chip or card. With no item animator, rows
        // are not animated when a new season is submitted.
        listSeasons.isFocusable = false
        listSeasons.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        listSeasons.itemAnimator = null
        listEpisodes.layoutManager = LinearLayoutManager(this)
        listEpisodes.adapter = episodeAdapter
        listEpisodes.isFocusable = false
        listEpisodes.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        listEpisodes.itemAnimator = null

        styleActionButtons()
        btnFavorite.nextFocusRightId = R.id.btnBack
        btnBack.nextFocusLeftId = R.id.btnFavorite
        btnFavorite.setOnClickListener { toggleFavorite() }
        btnBack.setOnClickListener { finish() }
        // Called again after the detail loads and after each toggle, since the label follows the
        // watchlist state for seriesId.
        refreshFavoriteLabel()

        // Fills the header from the intent extras so a title and poster show before the detail
        // arrives.
        bindHeader(
            SeriesDetail(
                id = seriesId,
                name = seriesTitle.ifBlank { "Serie" },
                cover = seriesCover,
            ),
        )

        // Without an id there is nothing to load, so focus goes to Back and loadDetail never runs.
        if (seriesId.isBlank()) {
            txtStatus.text = "Serie invalida"
            btnBack.requestFocus()
            return
        }

        loadDetail()
    }

    // D-pad navigation between the season chips, the episode list and the action buttons.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only ACTION_DOWN presses are handled here; key-up events go straight to the default
        // dispatch.
        if (event.action != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event)
        }
        when (event.keyCode) {
            // Left and Right in the season row move the selection one chip and refresh the
            // episodes. The press is consumed even at either end, so focus cannot leave the row
            // sideways. With 3 seasons and index 2, Right does nothing and returns true.
            KeyEvent.KEYCODE_DPAD_LEFT -> if (isIn(listSeasons, currentFocus)) {
                if (selectedSeasonIndex > 0) {
                    selectedSeasonIndex -= 1
                    focusSeasonAt(selectedSeasonIndex)
                    applyEpisodesForSeason(selectedSeasonIndex, requestFocus = false)
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (isIn(listSeasons, currentFocus)) {
                if (selectedSeasonIndex < seasons.lastIndex) {
                    selectedSeasonIndex += 1
                    focusSeasonAt(selectedSeasonIndex)
                    applyEpisodesForSeason(selectedSeasonIndex, requestFocus = false)
                }
                return true
            }
            // Down from the chips goes to the first episode, or to Favorite when the season has
            // none. Down from the last episode (episodeIndex >= count - 1) jumps to Favorite. Any
            // other Down falls through to the default handling.
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (isIn(listSeasons, currentFocus)) {
                    if (episodeAdapter.itemCountSafe() > 0) {
                        focusEpisodeAt(0)
                    } else {
                        btnFavorite.requestFocus()
                    }
                    return true
                }
                if (isIn(listEpisodes, currentFocus)
                    && episodeIndex >= episodeAdapter.itemCountSafe() - 1
                ) {
                    btnFavorite.requestFocus()
                    return true
                }
            }
            // Up from either button returns to the last focused episode, clamped to the list. An
            // episodeIndex of 7 in a 5-episode season focuses position 4. With no episodes it goes
            // to the selected chip, and with no seasons either it falls through.
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (currentFocus === btnBack || currentFocus === btnFavorite) {
                    when {
                        episodeAdapter.itemCountSafe() > 0 -> {
                            focusEpisodeAt(episodeIndex.coerceIn(0, episodeAdapter.itemCountSafe() - 1))
                            return true
                        }
                        seasons.isNotEmpty() -> {
                            focusSeasonAt(selectedSeasonIndex)
                            return true
                        }
                    }
                }
                // Up from the first episode goes back to the selected season chip.
                if (isIn(listEpisodes, currentFocus)) {
                    if (episodeIndex <= 0) {
                        focusSeasonAt(selectedSeasonIndex)
                        return true
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun styleActionButtons() {
        // The initial paint matches the focus state at setup, because the listener only fires on
        // later changes.
        val density = resources.displayMetrics.density
        listOf(btnFavorite, btnBack).forEach { btn ->
            btn.background = FocusDrawables.panelRow(theme, density, radiusDp = 10f)
            paintAction(btn, btn.isFocused)
            btn.setOnFocusChangeListener { v, hasFocus ->
                paintAction(v as TextView, hasFocus)
            }
        }
    }

    private fun paintAction(btn: TextView, focused: Boolean) {
        btn.setTextColor(if (focused) theme.panelTextActive() else theme.panelTextIdle())
    }

    private fun refreshFavoriteLabel() {
        btnFavorite.text = if (watchlist.isSeriesFavorite(seriesId)) "Remover fav." else "Favoritar"
    }

    private fun toggleFavorite() {
        if (seriesId.isBlank()) {
            Toast.makeText(this, "Serie sem ID para favoritar", Toast.LENGTH_SHORT).show()
            return
        }
        // The returned flag picks the toast text: true means the series is now in the watchlist.
        val added = watchlist.toggleSeries(
            id = seriesId,
            title = seriesTitle,
            cover = seriesCover,
            plot = seriesPlot,
            genre = seriesGenre,
            rating = seriesRating,
            year = seriesYear,
        )
        refreshFavoriteLabel()
        Toast.makeText(
            this,
            if (added) "Serie adicionada aos favoritos" else "Serie removida dos favoritos",
            Toast.LENGTH_SHORT,
        ).show()
    }

    // True if the view is the list itself or any of its descendants.
    private fun isIn(list: RecyclerView, view: View?): Boolean {
        var v = view
        while (v != null) {
            if (v === list) return true
            // Climbing stops at the first parent that is not a View, which ends the loop at the
            // top of the hierarchy.
            v = v.parent as? View
        }
        return false
    }

    private fun focusSeasonAt(index: Int) {
        // The index is clamped and written back, so selectedSeasonIndex and the chip highlight
        // stay in step with the chip that gets focus.
        if (seasons.isEmpty()) return
        val clamped = index.coerceIn(0, seasons.lastIndex)
        selectedSeasonIndex = clamped
        seasonAdapter.setSelected(clamped)
        requestChildFocus(listSeasons, clamped)
    }

    private fun focusEpisodeAt(index: Int) {
        if (episodeAdapter.itemCountSafe() <= 0) return
        val clamped = index.coerceIn(0, episodeAdapter.itemCountSafe() - 1)
        episodeIndex = clamped
        // stopScroll keeps a running fling from carrying the list away from the target row, and
        // scrollToPosition brings that row into layout.
        listEpisodes.stopScroll()
        listEpisodes.scrollToPosition(clamped)
        requestChildFocus(listEpisodes, clamped)
    }

    private fun requestChildFocus(list: RecyclerView, position: Int) {
        // Focus is requested after pending layout via post. If the row has no view holder yet, the
        // list scrolls and tries once more on the next post. If it is still missing, the request
        // is dropped.
        list.post {
            val holder = list.findViewHolderForAdapterPosition(position)
            if (holder != null) {
                holder.itemView.requestFocus()
                return@post
            }
            list.scrollToPosition(position)
            list.post {
                list.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus()
            }
        }
    }

    private fun loadDetail() {
        // A cached detail is applied at once and skips the network call.
        ContentCache.seriesDetail(seriesId)?.let { cached ->
            applyDetail(cached)
            return
        }
        txtStatus.text = "Carregando detalhes..."
        // The API call runs on the IO dispatcher; caching and applyDetail run back on the main
        // thread in lifecycleScope. Any exception puts its message, or a fallback, in the status
        // line and moves focus to Favorite.
        lifecycleScope.launch {
            try {
                val detail = withContext(Dispatchers.IO) {
                    PanelApi().seriesInfo(session, seriesId, seriesTitle, seriesCover)
                }
                ContentCache.putSeriesDetail(detail)
                applyDetail(detail)
            } catch (e: Exception) {
                txtStatus.text = e.message ?: "Falha ao carregar detalhe"
                btnFavorite.requestFocus()
            }
        }
    }

    private fun applyDetail(detail: SeriesDetail) {
        // A blank name or cover from the detail keeps the intent's value, while plot, genre,
        // rating and year are always replaced.
        seriesTitle = detail.name.ifBlank { seriesTitle }
        seriesCover = detail.cover.ifBlank { seriesCover }
        seriesPlot = detail.plot
        seriesGenre = detail.genre
        seriesRating = detail.rating
        seriesYear = detail.year
        // The list is replaced before binding, because bindSeasonsAndEpisodes resets the selection
        // to the first season. Focus then goes to the first chip, or to Favorite when there are no
        // seasons.
        seasons.clear()
        seasons += detail.seasons
        bindHeader(detail)
        bindSeasonsAndEpisodes()
        refreshFavoriteLabel()
        txtStatus.text = if (seasons.isEmpty()) "Nenhuma temporada encontrada" else ""
        if (seasons.isNotEmpty()) {
            focusSeasonAt(0)
        } else {
            btnFavorite.requestFocus()
        }
    }

    private fun bindHeader(detail: SeriesDetail) {
        // Falls back from the detail name to the current title, then to the literal label.
        txtTitle.text = detail.name.ifBlank { seriesTitle }.ifBlank { "Serie" }
        txtMeta.text = detail.metaLine().ifBlank { "Serie" }
        txtPlot.text = clampPlot(detail.plot).ifBlank { "Escolha uma temporada e um episodio." }

        // The poster falls back to the intent cover, and a blank one clears the image. Coil loads
        // asynchronously into the target view. The backdrop falls back to the poster; when both
        // are blank it keeps whatever it showed.
        val poster = detail.cover.ifBlank { seriesCover }
        if (poster.isNotBlank()) {
            Coil.imageLoader(imgPoster.context).enqueue(
                ImageRequest.Builder(imgPoster.context).data(poster)
                    .target(imgPoster).crossfade(true).build(),
            )
        } else {
            imgPoster.setImageDrawable(null)
        }
        val backdrop = detail.backdrop.ifBlank { poster }
        if (backdrop.isNotBlank()) {
            Coil.imageLoader(imgBackdrop.context).enqueue(
                ImageRequest.Builder(imgBackdrop.context).data(backdrop)
                    .target(imgBackdrop).crossfade(true).build(),
            )
        }
    }

    private fun bindSeasonsAndEpisodes() {
        // With no seasons both adapters are cleared, so no stale season stays on screen.
        if (seasons.isEmpty()) {
            seasonAdapter.submit(emptyList())
            episodeAdapter.submit(emptyList(), "")
            return
        }
        selectedSeasonIndex = 0
        // Chips are labelled with season numbers, and the first chip is marked selected.
        seasonAdapter.submit(seasons.map { it.number }, 0)
        applyEpisodesForSeason(0, requestFocus = false)
    }

    private fun applyEpisodesForSeason(index: Int, requestFocus: Boolean) {
        // An out-of-range index is ignored. episodeIndex resets to 0 because a new episode list
        // replaces the old one.
        val season = seasons.getOrNull(index) ?: return
        selectedSeasonIndex = index
        episodeIndex = 0
        episodeAdapter.submit(season.episodes, season.number)
        if (requestFocus && season.episodes.isNotEmpty()) {
            focusEpisodeAt(0)
        }
    }

    private fun playEpisode(index: Int) {
        val season = seasons.getOrNull(selectedSeasonIndex) ?: return
        val episode = episodeAdapter.getItem(index) ?: return
        // The episode number comes from the list position, not the episode data: index 0 becomes
        // "E1".
        val episodeNumber = (index + 1).toString()
        // Resume progress is stored in seconds and passed in milliseconds: 90 becomes 90000.
        val resumeSeconds = watchlist.episodeResumeSeconds(episode.id)
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra("stream_id", episode.id)
                .putExtra("title", "T${season.number} E$episodeNumber — ${episode.title}")
                .putExtra("kind", "series")
                .putExtra("ext", episode.containerExtension)
                .putExtra("cover", seriesCover)
                .putExtra("series_id", seriesId)
                .putExtra("series_name", seriesTitle)
                .putExtra("series_cover", seriesCover)
                .putExtra("season", season.number)
                .putExtra("episode_num", episodeNumber)
                .putExtra("episode_title", episode.title)
                .putExtra("resume_ms", resumeSeconds * 1000L),
        )
    }

    /**
     * Collapses every whitespace run to one space. Longer text is cut to maxChars, then back to
     * its last space if that space lies beyond 60% of maxChars (156 for 260); otherwise the hard
     * cut stays. Trailing punctuation and spaces are trimmed before "..." is added. For a 300-char
     * text whose last space in the first 260 is at 250, the result is the first 250 chars plus
     * "...". With that space at 100, all 260 are kept.
     */
    private fun clampPlot(text: String, maxChars: Int = 260): String {
        val clean = text.replace(Regex("\\s+"), " ").trim()
        return if (clean.length <= maxChars) {
            clean
        } else {
            clean.take(maxChars).let { it.take(it.lastIndexOf(' ').takeIf { i -> i > (maxChars * 0.6).toInt() } ?: maxChars).trimEnd(',', '.', ';', ':', '-', '–', '—', ' ') + "..." }
        }
    }

    companion object {
        /**
         * Keys that onCreate reads; callers must put the id, name and cover under these names.
         */
        const val EXTRA_SERIES_ID = "series_id"
        const val EXTRA_SERIES_NAME = "series_name"
        const val EXTRA_COVER = "cover"
    }
}
