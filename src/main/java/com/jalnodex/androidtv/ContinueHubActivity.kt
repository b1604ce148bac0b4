/*
 * Shows the device's in-progress movies and episodes and starts PlayerActivity to resume the
 * chosen one. The tab list drives the content: selecting a tab reloads that list from
 * WatchlistStore and shows either the poster grid or the episode list, with an empty message when
 * there is nothing. Adapter focus callbacks keep focusZone and contentIndex current, and
 * dispatchKeyEvent reads them to move focus between the two sides. Focus changes go through
 * requestChildFocus, which waits for layout before focusing an item view.
 */
package com.jalnodex.androidtv

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalnodex.androidtv.data.BrandTheme
import com.jalnodex.androidtv.data.FavMovie
import com.jalnodex.androidtv.data.SessionStore
import com.jalnodex.androidtv.data.WatchlistStore

/**
 * Hub de "Continuar assistindo":
 * lista de tipos (Filmes/Séries) à esquerda + grade/lista à direita.
 * Bloqueio de foco com dispatchKeyEvent.
 */
class ContinueHubActivity : AppCompatActivity() {

    /**
     * Recomputed on every read. dispatchKeyEvent uses it to tell whether the focused poster sits
     * in the grid's first column.
     */
    private val span get() = FormFactor.posterSpan(this)

    private lateinit var session: SessionStore
    private lateinit var watchlist: WatchlistStore
    private lateinit var theme: BrandTheme

    private lateinit var listTabs: RecyclerView
    private lateinit var gridPosters: RecyclerView
    private lateinit var listRows: RecyclerView
    private lateinit var txtContentHeader: TextView
    private lateinit var txtStatus: TextView
    private lateinit var txtEmpty: TextView

    private lateinit var tabAdapter: CategoryListAdapter
    private lateinit var posterAdapter: ProgressPosterGridAdapter
    private lateinit var episodeAdapter: ContinueEpisodeAdapter

    /**
     * Index into the tab labels submitted in onCreate, always clamped to TAB_MOVIES..TAB_SERIES by
     * selectTab.
     */
    private var selectedTab = 0
    /**
     * Last focused content position; selectTab resets it to 0, so returning to the content side
     * after a tab change starts at the first item.
     */
    private var contentIndex = 0
    private var focusZone = ZONE_TABS
    /**
     * Cached copy of the list that was mapped into posterAdapter, so playMovie can turn a clicked
     * position back into a movie.
     */
    private var movies: List<FavMovie> = emptyList()

    companion object {
        private const val TAB_MOVIES = 0
        private const val TAB_SERIES = 1
        private const val ZONE_TABS = "tabs"
        private const val ZONE_CONTENT = "content"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FormFactor.applyProfileOrientation(this)
        FormFactor.applyImmersivePhone(this)
        session = SessionStore(applicationContext)
        watchlist = WatchlistStore(applicationContext, session)
        theme = BrandTheme(applicationContext)
        setContentView(R.layout.activity_watchlist_hub)

        findViewById<TextView>(R.id.txtTitle).text = theme.homeContinueText
        findViewById<View?>(R.id.btnBack)?.setOnClickListener { finish() }
        findViewById<TextView>(R.id.txtSubtitle).text = "Filmes e episodios em andamento neste aparelho"
        findViewById<TextView>(R.id.txtHint).text =
            "Setas: tipos / itens  ·  OK continuar  ·  Voltar"

        txtStatus = findViewById(R.id.txtStatus)
        txtContentHeader = findViewById(R.id.txtContentHeader)
        txtEmpty = findViewById(R.id.txtEmpty)
        listTabs = findViewById(R.id.listTabs)
        gridPosters = findViewById(R.id.gridPosters)
        listRows = findViewById(R.id.listRows)

        // The containers are not focusable themselves, so focus lands on their item views, which
        // descendants get before the parent.
        listTabs.isFocusable = false
        listTabs.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        gridPosters.isFocusable = false
        gridPosters.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        listRows.isFocusable = false
        listRows.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS

        // Focusing a tab selects it right away, so moving up and down the tab list swaps the
        // right-hand content without a click.
        tabAdapter = CategoryListAdapter(theme,
            onFocused = { pos ->
                focusZone = ZONE_TABS
                tabAdapter.setShowCurrentMarker(false)
                selectTab(pos)
            },
            onClick = { pos ->
                selectTab(pos)
                moveFocusToContent()
            }
        )
        // The poster adapter reports a left move out of its first column, which sends focus back
        // to the tabs.
        posterAdapter = ProgressPosterGridAdapter(theme, span,
            onClick = { pos -> playMovie(pos) },
            onFocused = { pos ->
                focusZone = ZONE_CONTENT
                contentIndex = pos
                tabAdapter.clearFocusVisual()
            },
            onMoveLeftFromFirstColumn = { moveFocusToTabs() }
        )
        episodeAdapter = ContinueEpisodeAdapter(theme,
            onFocused = { pos ->
                focusZone = ZONE_CONTENT
                contentIndex = pos
                tabAdapter.clearFocusVisual()
            },
            onClick = { pos -> playEpisode(pos) },
            progressPercent = { ep -> watchlist.episodeProgressPercent(ep.id) }
        )

        listTabs.layoutManager = LinearLayoutManager(this)
        listTabs.adapter = tabAdapter
        gridPosters.layoutManager = GridLayoutManager(this, FormFactor.posterSpan(this))
        gridPosters.adapter = posterAdapter
        listRows.layoutManager = LinearLayoutManager(this)
        listRows.adapter = episodeAdapter

        // The labels must be submitted before selectTab, because setSelected and the initial focus
        // request refer to tab positions 0 and 1.
        tabAdapter.submit(listOf("Filmes", "Series"))
        selectTab(TAB_MOVIES)
        focusZone = ZONE_TABS
        requestChildFocus(listTabs, TAB_MOVIES)
    }

    override fun onResume() {
        super.onResume()
        // Reloads the current tab so that progress saved by PlayerActivity shows up on return;
        // this also resets contentIndex to 0.
        selectTab(selectedTab)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are intercepted; key-up and other keys take the normal dispatch
        // path.
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // The actual focus ancestry is checked as well as focusZone, in case the
                    // stored zone no longer matches where focus is.
                    val inContent = focusZone == ZONE_CONTENT ||
                        isIn(gridPosters, currentFocus) || isIn(listRows, currentFocus)
                    // Series rows form a single column, so LEFT always returns to the tabs there.
                    // In the movie grid it returns only from the first column: with span 5, index
                    // 10 gives 10 % 5 = 0 and jumps, while index 7 gives 2 and goes to normal
                    // navigation.
                    if (inContent && (selectedTab == TAB_SERIES || contentIndex % span == 0)) {
                        moveFocusToTabs()
                        return true
                    }
                    // LEFT on the tabs is consumed, so focus cannot leave the left edge of the
                    // screen.
                    if (focusZone == ZONE_TABS || isIn(listTabs, currentFocus)) return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (focusZone == ZONE_TABS || isIn(listTabs, currentFocus)) {
                        // With an empty list RIGHT is not consumed and goes to the default
                        // dispatch.
                        if (hasContent()) {
                            moveFocusToContent()
                            return true
                        }
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun selectTab(position: Int) {
        // Out-of-range positions are clamped, e.g. 5 becomes 1 and -1 becomes 0.
        selectedTab = position.coerceIn(TAB_MOVIES, TAB_SERIES)
        tabAdapter.setSelected(selectedTab)
        contentIndex = 0
        when (selectedTab) {
            TAB_SERIES -> showSeries()
            else -> showMovies()
        }
        // The status line shows the store's overall continue count on both tabs, not the size of
        // the current list.
        val total = watchlist.continueTotalCount()
        txtStatus.text = "$total em andamento"
    }

    private fun showMovies() {
        // The list is stored before it is submitted, so poster positions and indexes into movies
        // stay aligned.
        movies = watchlist.getContinueMovies()
        listRows.isVisible = false
        gridPosters.isVisible = movies.isNotEmpty()
        posterAdapter.submit(
            movies.map { m ->
                ProgressPosterItem(
                    m.id, m.name, m.cover, m.containerExtension,
                    watchlist.movieProgressPercent(m.id), watchlist.progressLabel("movie", m.id)
                )
            }
        )
        txtContentHeader.text = "Filmes · ${movies.size}"
        showEmpty(movies.isEmpty(), "Nenhum filme em andamento. Assista um filme e saia no meio para ele aparecer aqui.")
    }

    private fun showSeries() {
        val eps = watchlist.getContinueEpisodes()
        gridPosters.isVisible = false
        listRows.isVisible = eps.isNotEmpty()
        episodeAdapter.submit(eps)
        txtContentHeader.text = "Series · ${eps.size}"
        showEmpty(eps.isEmpty(), "Nenhuma serie em andamento. Assista um episodio para continuar depois.")
    }

    private fun showEmpty(empty: Boolean, message: String) {
        txtEmpty.isVisible = empty
        // The message is set even when hidden, so it is already correct when the list later
        // becomes empty.
        txtEmpty.text = message
    }

    private fun playMovie(position: Int) {
        // A position with no cached movie returns silently instead of starting the player.
        val m = movies.getOrNull(position) ?: return
        val resumeSeconds = watchlist.movieResumeSeconds(m.id)
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra("stream_id", m.id)
                .putExtra("title", m.name)
                .putExtra("kind", "movie")
                .putExtra("ext", m.containerExtension)
                .putExtra("cover", m.cover)
                .putExtra("resume_ms", resumeSeconds * 1000L)
        )
    }

    private fun playEpisode(position: Int) {
        val ep = episodeAdapter.getItem(position) ?: return
        val resumeSeconds = watchlist.episodeResumeSeconds(ep.id)
        val title = buildString {
            // A blank series name falls back to "Serie", giving a title such as "Serie · "
            // followed by the episode's meta line.
            append(ep.seriesName.ifBlank { "Serie" })
            append(" · ")
            append(ep.metaLine())
        }
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra("stream_id", ep.id)
                .putExtra("title", title)
                .putExtra("kind", "series")
                .putExtra("ext", ep.containerExtension)
                .putExtra("cover", ep.seriesCover)
                .putExtra("series_id", ep.seriesId)
                .putExtra("series_name", ep.seriesName)
                .putExtra("series_cover", ep.seriesCover)
                .putExtra("season", ep.season)
                .putExtra("episode_num", ep.episodeNum)
                .putExtra("episode_title", ep.title)
                .putExtra("resume_ms", resumeSeconds * 1000L)
        )
    }

    private fun hasContent(): Boolean =
        if (selectedTab == TAB_MOVIES) posterAdapter.itemCount > 0 else episodeAdapter.itemCount > 0

    private fun moveFocusToContent() {
        // This guard also keeps itemCount - 1 at 0 or above, because coerceIn throws when its
        // upper bound is below its lower bound.
        if (!hasContent()) return
        focusZone = ZONE_CONTENT
        tabAdapter.clearFocusVisual()
        val pos = contentIndex.coerceAtLeast(0)
        when (selectedTab) {
            // A remembered index past the end is clamped, e.g. contentIndex 8 with 3 posters
            // focuses position 2.
            TAB_MOVIES -> requestChildFocus(gridPosters, pos.coerceIn(0, posterAdapter.itemCount - 1))
            else -> requestChildFocus(listRows, pos.coerceIn(0, episodeAdapter.itemCount - 1))
        }
    }

    private fun moveFocusToTabs() {
        focusZone = ZONE_TABS
        requestChildFocus(listTabs, selectedTab)
    }

    /**
     * Walks up the parent chain comparing by identity and stops when the parent is no longer a
     * View, which happens at the root of the hierarchy.
     */
    private fun isIn(parent: View, view: View?): Boolean {
        var v = view
        while (v != null) {
            if (v === parent) return true
            v = v.parent as? View
        }
        return false
    }

    private fun requestChildFocus(list: RecyclerView, position: Int) {
        // Negative positions and empty adapters are ignored, because no item view exists to focus.
        if (position < 0 || list.adapter?.itemCount == 0) return
        // Posted so it runs after pending layout; a holder that is not yet bound, such as an
        // off-screen row, is scrolled into view first and focused in a second post once it exists.
        list.post {
            val holder = list.findViewHolderForAdapterPosition(position)
            if (holder != null) {
                holder.itemView.requestFocus()
            } else {
                list.scrollToPosition(position)
                list.post {
                    list.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus()
                }
            }
        }
    }
}
