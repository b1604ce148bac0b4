/*
 * Shows the saved live channels, movies and series on a two-pane TV screen. The left pane is a
 * list of three type tabs. The right pane is either a channel list (Live) or a poster grid
 * (Filmes, Series). Selecting a tab reloads that type from WatchlistStore into its adapter, hides
 * the other pane and refreshes the header, the empty message and the saved-item total. Focus moves
 * between panes through the adapters' focus callbacks and dispatchKeyEvent, which track focusZone
 * and contentIndex. Long-press toggles the focused favorite and reselects the tab to redraw it.
 */
package com.jalnodex.androidtv

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalnodex.androidtv.data.BrandTheme
import com.jalnodex.androidtv.data.FavMovie
import com.jalnodex.androidtv.data.FavSeries
import com.jalnodex.androidtv.data.SessionStore
import com.jalnodex.androidtv.data.WatchlistStore

/** Hub único de favoritos: tipos à esquerda → itens à direita (Live / Filmes / Séries). */
class FavoritesHubActivity : AppCompatActivity() {

    private lateinit var session: SessionStore
    private lateinit var watchlist: WatchlistStore
    private lateinit var theme: BrandTheme
    private lateinit var txtStatus: TextView
    private lateinit var txtContentHeader: TextView
    private lateinit var txtEmpty: TextView
    private lateinit var listTabs: RecyclerView
    private lateinit var gridPosters: RecyclerView
    private lateinit var listRows: RecyclerView
    private lateinit var tabAdapter: CategoryListAdapter
    private lateinit var channelAdapter: ChannelListAdapter
    private lateinit var posterAdapter: PosterGridAdapter
    /**
     * selectedTab is always one of the three TAB_ constants, because selectTab clamps it.
     * contentIndex is the adapter position of the last focused content item and is reset to 0 on
     * every tab selection.
     */
    private var selectedTab = TAB_LIVE
    private var contentIndex = 0
    private var focusZone = ZONE_TABS
    /**
     * Cached copies of the lists handed to posterAdapter, so openPoster and toggleFavoriteAtFocus
     * map a grid position back to the same record.
     */
    private var movies: List<FavMovie> = emptyList()
    private var series: List<FavSeries> = emptyList()

    companion object {
        private const val TAB_LIVE = 0
        private const val TAB_MOVIES = 1
        private const val TAB_SERIES = 2
        private const val ZONE_TABS = "tabs"
        private const val ZONE_CONTENT = "content"
    }

    /**
     * Read fresh on every access. The grid is built from FormFactor.posterSpan as well, so the
     * left-edge column test in dispatchKeyEvent matches the grid's real column count.
     */
    private val span: Int get() = FormFactor.posterSpan(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FormFactor.applyProfileOrientation(this)
        FormFactor.applyImmersivePhone(this)
        session = SessionStore(applicationContext)
        watchlist = WatchlistStore(applicationContext, session)
        theme = BrandTheme(applicationContext)
        setContentView(R.layout.activity_watchlist_hub)

        findViewById<TextView>(R.id.txtTitle).text = theme.homeFavoritesText
        findViewById<View?>(R.id.btnBack)?.setOnClickListener { finish() }
        findViewById<TextView>(R.id.txtSubtitle).text =
            "Live TV, filmes e series salvos neste aparelho"
        findViewById<TextView>(R.id.txtHint).text =
            "Setas: tipos / itens  ·  OK abrir  ·  Segurar = remover  ·  Voltar"
        txtStatus = findViewById(R.id.txtStatus)
        txtContentHeader = findViewById(R.id.txtContentHeader)
        txtEmpty = findViewById(R.id.txtEmpty)
        listTabs = findViewById(R.id.listTabs)
        gridPosters = findViewById(R.id.gridPosters)
        listRows = findViewById(R.id.listRows)

        // The RecyclerViews themselves refuse focus and pass it to their rows. D-pad focus
        // therefore lands on items, which is what fires the adapters' onFocused callbacks.
        listTabs.isFocusable = false
        listTabs.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        gridPosters.isFocusable = false
        gridPosters.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        listRows.isFocusable = false
        listRows.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS

        // Focusing a tab selects it at once, so moving up and down the tabs previews each type on
        // the right. Clicking a tab also sends focus into the content.
        tabAdapter = CategoryListAdapter(
            theme = theme,
            onFocused = { index ->
                focusZone = ZONE_TABS
                tabAdapter.setShowCurrentMarker(false)
                selectTab(index)
            },
            onClick = { index -> selectTab(index); moveFocusToContent() },
        )
        // onFocused records the row position so long-press and the left-edge logic know which
        // channel is focused. Click opens the player with kind "live".
        channelAdapter = ChannelListAdapter(
            theme = theme,
            onFocused = { index ->
                focusZone = ZONE_CONTENT
                contentIndex = index
                tabAdapter.clearFocusVisual()
            },
            onClick = { pos ->
                val ch = channelAdapter.getItem(pos) ?: return@ChannelListAdapter
                startActivity(Intent(this, PlayerActivity::class.java).apply {
                    putExtra("stream_id", ch.id)
                    putExtra("title", ch.name)
                    putExtra("kind", "live")
                })
            },
            onLongClick = { index -> contentIndex = index; toggleFavoriteAtFocus() },
        )
        val gridSpan = span
        posterAdapter = PosterGridAdapter(
            theme = theme,
            spanCount = gridSpan,
            onClick = { pos -> openPoster(pos) },
            onFocused = { index ->
                focusZone = ZONE_CONTENT
                contentIndex = index
                tabAdapter.clearFocusVisual()
            },
            onMoveLeftFromFirstColumn = { moveFocusToTabs() },
            onLongClick = { index -> contentIndex = index; toggleFavoriteAtFocus() },
        )

        listTabs.layoutManager = LinearLayoutManager(this)
        listTabs.adapter = tabAdapter
        listRows.layoutManager = LinearLayoutManager(this)
        listRows.adapter = channelAdapter
        gridPosters.layoutManager = GridLayoutManager(this, FormFactor.posterSpan(this))
        gridPosters.adapter = posterAdapter

        tabAdapter.submit(listOf("Live TV", "Filmes", "Series"))
        // Starts on Live, with focus posted to the first tab row once the list is laid out.
        selectTab(TAB_LIVE)
        focusZone = ZONE_TABS
        requestChildFocus(listTabs, 0)
    }

    override fun onResume() {
        super.onResume()
        // Reloads the current tab so favorites changed in the player or detail screens appear on
        // return. It also resets contentIndex to 0. On first start this repeats the load onCreate
        // already did.
        selectTab(selectedTab)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Content counts as focused if the zone flag says so or the real focus is
                    // inside either list. This covers focus that moved without a callback updating
                    // focusZone.
                    val atContentEdge = focusZone == ZONE_CONTENT ||
                        isIn(gridPosters, currentFocus) || isIn(listRows, currentFocus)
                    // The live list has one column, so any Left there goes to the tabs. In the
                    // grid, with span 5, contentIndex 10 gives 10 % 5 = 0, the first column, so
                    // focus jumps to the tabs. Index 7 gives 2, so the event falls through to
                    // normal grid movement.
                    val atLeftEdge = atContentEdge &&
                        (selectedTab == TAB_LIVE || (contentIndex % span) == 0)
                    if (atLeftEdge) {
                        moveFocusToTabs()
                        return true
                    }
                    // Left inside the tabs is consumed so focus cannot leave the tab list.
                    if (focusZone == ZONE_TABS || isIn(listTabs, currentFocus)) return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // Right from the tabs jumps into content only when the current tab has items.
                    // Otherwise default focus search handles it.
                    if (focusZone == ZONE_TABS || isIn(listTabs, currentFocus)) {
                        if (hasContent()) { moveFocusToContent(); return true }
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun selectTab(index: Int) {
        // Out-of-range indices are clamped, e.g. 5 becomes TAB_SERIES and -1 becomes TAB_LIVE.
        selectedTab = index.coerceIn(TAB_LIVE, TAB_SERIES)
        tabAdapter.setSelected(selectedTab)
        contentIndex = 0
        when (selectedTab) {
            TAB_LIVE -> showLive()
            TAB_MOVIES -> showMovies()
            else -> showSeries()
        }
        // The count covers all three types, not just the selected tab.
        txtStatus.text = "${watchlist.favoritesTotalCount()} itens salvos"
    }

    private fun showLive() {
        val channels = watchlist.getLiveFavorites().map { it.toChannel() }
        gridPosters.visibility = View.GONE
        // The list is hidden when empty so only the txtEmpty message shows.
        listRows.visibility = if (channels.isNotEmpty()) View.VISIBLE else View.GONE
        channelAdapter.submit(channels)
        txtContentHeader.text = "Live TV · ${channels.size} canais"
        showEmpty(channels.isEmpty(), "Nenhum canal favorito ainda. Em TV ao vivo, use Favoritar no canal.")
    }

    private fun showMovies() {
        movies = watchlist.getMovieFavorites()
        listRows.visibility = View.GONE
        gridPosters.visibility = if (movies.isNotEmpty()) View.VISIBLE else View.GONE
        // Movies keep their container extension on the poster item; series posters below are built
        // without one.
        posterAdapter.submit(movies.map { m -> PosterItem(m.id, m.name, m.cover, m.containerExtension) })
        txtContentHeader.text = "Filmes · ${movies.size} itens"
        showEmpty(movies.isEmpty(), "Nenhum filme favorito ainda. No detalhe do filme, use Favoritar.")
    }

    private fun showSeries() {
        series = watchlist.getSeriesFavorites()
        listRows.visibility = View.GONE
        gridPosters.visibility = if (series.isNotEmpty()) View.VISIBLE else View.GONE
        posterAdapter.submit(series.map { s -> PosterItem(s.id, s.name, s.cover) })
        txtContentHeader.text = "Series · ${series.size} itens"
        showEmpty(series.isEmpty(), "Nenhuma serie favorita ainda. No detalhe da serie, use Favoritar.")
    }

    private fun showEmpty(empty: Boolean, message: String) {
        txtEmpty.visibility = if (empty) View.VISIBLE else View.GONE
        // The text is set even when the view is hidden, so the last tab's message stays assigned.
        txtEmpty.text = message
    }

    /**
     * Only poster tabs are handled here; live channels open from channelAdapter's onClick. An
     * out-of-range position returns without starting anything.
     */
    private fun openPoster(position: Int) {
        when (selectedTab) {
            TAB_MOVIES -> {
                val m = movies.getOrNull(position) ?: return
                startActivity(Intent(this, MovieDetailActivity::class.java).apply {
                    putExtra("stream_id", m.id)
                    putExtra("title", m.name)
                    putExtra("cover", m.cover)
                    putExtra("ext", m.containerExtension)
                })
            }
            TAB_SERIES -> {
                val s = series.getOrNull(position) ?: return
                startActivity(Intent(this, SeriesDetailActivity::class.java).apply {
                    putExtra("series_id", s.id)
                    putExtra("series_name", s.name)
                    putExtra("cover", s.cover)
                })
            }
        }
    }

    /**
     * Each branch toggles the item's stored state, shows the matching Toast, then reselects the
     * same tab to reload the pane and total. Reselecting resets contentIndex to 0 and does not
     * move focus.
     */
    private fun toggleFavoriteAtFocus() {
        when (selectedTab) {
            TAB_LIVE -> {
                val ch = channelAdapter.getItem(contentIndex) ?: return
                val added = watchlist.toggleLive(ch)
                Toast.makeText(
                    this,
                    if (added) "Canal adicionado aos favoritos" else "Canal removido dos favoritos",
                    Toast.LENGTH_SHORT,
                ).show()
                selectTab(TAB_LIVE)
            }
            TAB_MOVIES -> {
                val m = movies.getOrNull(contentIndex) ?: return
                val added = watchlist.toggleMovie(m.id, m.name, m.cover, m.containerExtension)
                Toast.makeText(
                    this,
                    if (added) "Filme adicionado aos favoritos" else "Filme removido dos favoritos",
                    Toast.LENGTH_SHORT,
                ).show()
                selectTab(TAB_MOVIES)
            }
            else -> {
                val s = series.getOrNull(contentIndex) ?: return
                val added = watchlist.toggleSeries(s.id, s.name, s.cover)
                Toast.makeText(
                    this,
                    if (added) "Serie adicionada aos favoritos" else "Serie removida dos favoritos",
                    Toast.LENGTH_SHORT,
                ).show()
                selectTab(TAB_SERIES)
            }
        }
    }

    /**
     * Checks the adapter of the pane the selected tab uses, since the other adapter may still hold
     * an older list.
     */
    private fun hasContent(): Boolean =
        if (selectedTab == TAB_LIVE) channelAdapter.itemCount > 0
        else posterAdapter.itemCount > 0

    private fun moveFocusToContent() {
        if (!hasContent()) return
        focusZone = ZONE_CONTENT
        tabAdapter.clearFocusVisual()
        // The index is clamped to the last row, e.g. contentIndex 8 with 3 channels targets
        // position 2. The early hasContent return keeps itemCount - 1 from being negative.
        val target = contentIndex.coerceAtLeast(0)
        if (selectedTab == TAB_LIVE) {
            requestChildFocus(listRows, target.coerceIn(0, channelAdapter.itemCount - 1))
        } else {
            requestChildFocus(gridPosters, target.coerceIn(0, posterAdapter.itemCount - 1))
        }
    }

    private fun moveFocusToTabs() {
        focusZone = ZONE_TABS
        // Focus returns to the row of the selected tab, not to the first tab.
        requestChildFocus(listTabs, selectedTab)
    }

    /**
     * Walks the parent chain from the view upward until it meets parent or runs out of View
     * ancestors. A null view returns false.
     */
    private fun isIn(parent: View, view: View?): Boolean {
        var v = view
        while (v != null) {
            if (v === parent) return true
            val p = v.parent
            v = if (p is View) p else null
        }
        return false
    }

    private fun requestChildFocus(list: RecyclerView, position: Int) {
        // Negative positions and empty adapters are ignored, so no focus request is posted.
        if (position < 0 || list.adapter?.itemCount == 0) return
        // Posted so it runs after the pending layout. If the row is not bound yet, e.g. it is off
        // screen, the list scrolls to it and tries once more on the next post. If the row is still
        // missing, focus stays where it was.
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
}
