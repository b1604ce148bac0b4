/*
 * Shows a series browser with a category list on one side and a poster grid on the other. Choosing
 * a category fills the grid, a poster click opens SeriesDetailActivity, and a long press toggles
 * the series in the watchlist. Categories and each category's series are read from ContentCache
 * first; on a miss they are fetched through PanelApi on the IO dispatcher and then cached. The
 * fields focusZone, gridIndex and pendingFocusGrid record where D-pad focus is, and
 * dispatchKeyEvent, the adapter callbacks and the load paths all read and update them. onCreate
 * must create the views and both adapters before loadCategories runs, because the load and focus
 * helpers use them.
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
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalnodex.androidtv.data.BrandTheme
import com.jalnodex.androidtv.data.ContentCache
import com.jalnodex.androidtv.data.PanelApi
import com.jalnodex.androidtv.data.SeriesItem
import com.jalnodex.androidtv.data.SessionStore
import com.jalnodex.androidtv.data.VodCategory
import com.jalnodex.androidtv.data.WatchlistStore

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Séries — categorias à esquerda, capas em grelha à direita. */
class SeriesHubActivity : AppCompatActivity() {
    /**
     * Tags stored in focusZone. They are only compared for equality, so any distinct strings would
     * do.
     */
    companion object {
        private const val ZONE_CATEGORIES = "categories"
        private const val ZONE_GRID = "grid"
        private const val ZONE_SEARCH = "search"
    }

    /**
     * Read again on every use. It calls the same FormFactor.posterSpan as the GridLayoutManager
     * span, so the column arithmetic in dispatchKeyEvent matches the grid's real column count.
     */
    private val poster: Int get() = FormFactor.posterSpan(this)

    /**
     * Shared with WatchlistStore and passed to every PanelApi call.
     */
    lateinit var session: SessionStore
    private lateinit var watchlist: WatchlistStore
    private lateinit var theme: BrandTheme
    private lateinit var txtStatus: TextView
    private lateinit var txtGridHeader: TextView
    private lateinit var listCategories: RecyclerView
    private lateinit var gridPosters: RecyclerView
    private lateinit var categoryAdapter: CategoryListAdapter
    private lateinit var posterAdapter: PosterGridAdapter
    private val categories = mutableListOf<VodCategory>()
    /**
     * Holds the category whose posters are shown or loading. loadSeriesFor compares against it to
     * skip a reload, and checks it after a fetch so a late result for another category is not
     * shown.
     */
    private var selectedCategoryId = ""
    /**
     * Adapter position of the last focused poster. It is reset to 0 on each category change and
     * clamped when focus returns to the grid.
     */
    private var gridIndex = 0
    /**
     * Set when a move into an empty grid has to wait for a load. Any completed move to either side
     * clears it, and so does an empty result.
     */
    private var pendingFocusGrid = false
    /**
     * Updated by the adapter callbacks and the search button's focus listener. dispatchKeyEvent
     * treats either this zone or the real currentFocus as enough to decide where focus is.
     */
    private var focusZone = ZONE_CATEGORIES
    /**
     * Only the series fetch is tracked here. The category load is not cancelled by anything in
     * this class.
     */
    private var loadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FormFactor.applyProfileOrientation(this)
        FormFactor.applyImmersivePhone(this)
        session = SessionStore(applicationContext)
        watchlist = WatchlistStore(applicationContext, session)
        theme = BrandTheme(applicationContext)
        setContentView(R.layout.activity_media_hub)
        findViewById<TextView>(R.id.txtTitle).text = theme.homeSeriesText
        findViewById<View>(R.id.btnBack)?.setOnClickListener { finish() }
        bindSearchButton("series")
        txtStatus = findViewById(R.id.txtStatus)
        txtGridHeader = findViewById(R.id.txtGridHeader)
        listCategories = findViewById(R.id.listCategories)
        gridPosters = findViewById(R.id.gridPosters)

        // The containers themselves cannot take focus, and their children get focus first. D-pad
        // focus therefore lands on rows and posters, which requestChildFocus relies on.
        listCategories.isFocusable = false
        listCategories.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        gridPosters.isFocusable = false
        gridPosters.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS

        // The first callback marks the category zone active and, on TV only, loads that category
        // at once. The second loads it on any device and, on TV, then sends focus to the grid.
        categoryAdapter = CategoryListAdapter(theme, { index ->
            focusZone = ZONE_CATEGORIES
            categoryAdapter.setShowCurrentMarker(false)
            if (FormFactor.isTelevision(this)) loadSeriesFor(index)
        }, { index ->
            loadSeriesFor(index)
            if (FormFactor.isTelevision(this)) moveFocusToGrid()
        })
        // spanCount takes the poster value once, when the adapter is built.
        posterAdapter = PosterGridAdapter(
            theme = theme,
            spanCount = poster,
            onClick = { pos ->
                posterAdapter.getItem(pos)?.let { item ->
                    val detail = Intent(this, SeriesDetailActivity::class.java)
                    // The id, title and cover travel to the detail screen under these string keys.
                    detail.putExtra("series_id", item.id)
                    detail.putExtra("series_name", item.title)
                    detail.putExtra("cover", item.imageUrl)
                    startActivity(detail)
                }
            },
            onFocused = { pos ->
                focusZone = ZONE_GRID
                gridIndex = pos
                categoryAdapter.clearFocusVisual()
            },
            onMoveLeftFromFirstColumn = { moveFocusToCategories() },
            onLongClick = { pos ->
                posterAdapter.getItem(pos)?.let { item ->
                    val added = watchlist.toggleSeries(item.id, item.title, item.imageUrl)
                    // toggleSeries reports whether the series was added, and the toast wording
                    // follows that result.
                    Toast.makeText(
                        this,
                        if (added) "Serie adicionada aos favoritos" else "Serie removida dos favoritos",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        )
        listCategories.layoutManager = LinearLayoutManager(this)
        listCategories.adapter = categoryAdapter
        gridPosters.layoutManager = GridLayoutManager(this, FormFactor.posterSpan(this))
        gridPosters.adapter = posterAdapter

        // Called last because it writes to txtStatus and both adapters.
        loadCategories()
    }

    // D-pad navigation between the search button, the category list and the poster grid.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are intercepted. Returning true consumes the key, and every
        // unhandled case falls through to the default focus search.
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        val search = findViewById<TextView>(R.id.btnSearch)
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // Right from the search button is swallowed so focus cannot drift sideways out of
                // it.
                if (currentFocus == search || focusZone == ZONE_SEARCH) {
                    return true
                }
                if (focusZone == ZONE_CATEGORIES || isIn(listCategories, currentFocus)) {
                    moveFocusToGrid()
                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (currentFocus == search || focusZone == ZONE_SEARCH) return true
                val inGrid = focusZone == ZONE_GRID || isIn(gridPosters, currentFocus)
                // With 5 columns, gridIndex 10 gives 10 % 5 == 0, so it is in the first column and
                // focus jumps to the categories. gridIndex 7 gives 2 and moves normally within the
                // grid.
                if (inGrid && gridIndex % poster == 0) {
                    moveFocusToCategories()
                    return true
                }
                // Nothing lies left of the category list, so the key is consumed.
                if (focusZone == ZONE_CATEGORIES || isIn(listCategories, currentFocus)) {
                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (search != null && (focusZone == ZONE_CATEGORIES || isIn(listCategories, currentFocus))) {
                    // Up leaves for the search button only from the selected first category; from
                    // any other row it moves normally up the list.
                    if (categoryAdapter.selectedIndex() == 0) {
                        focusZone = ZONE_SEARCH
                        search.requestFocus()
                        return true
                    }
                }
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                // Down from search goes to the selected category row rather than wherever the
                // default search would land.
                if (search != null && (currentFocus == search || focusZone == ZONE_SEARCH)) {
                    moveFocusToCategories()
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun bindSearchButton(kind: String) {
        // If the layout has no btnSearch, nothing is bound, and dispatchKeyEvent's null checks
        // skip the search moves.
        val btn = findViewById<TextView>(R.id.btnSearch) ?: return
        btn.visibility = View.VISIBLE
        btn.setOnClickListener {
            startActivity(
                Intent(this, MediaSearchActivity::class.java)
                    .putExtra("kind", kind)
            )
        }
        // 14dp converted to pixels; for example, density 2.0 gives 28px.
        val iconPx = (14f * resources.displayMetrics.density).toInt()
        // mutate gives this icon its own state, so tinting it does not change other users of the
        // same drawable.
        val icon = getDrawable(R.drawable.ic_search)?.mutate()
        icon?.setBounds(0, 0, iconPx, iconPx)
        btn.setCompoundDrawablesRelative(icon, null, null, null)
        paintSearchLabel(btn, false)
        if (FormFactor.isTelevision(this)) {
            // On TV the background is removed, so focus is shown only by the tint that
            // paintSearchLabel applies.
            btn.background = null
            btn.isFocusable = true
            btn.isFocusableInTouchMode = true
            btn.isClickable = true
            // This hint is rarely reached, because dispatchKeyEvent handles Down on the search
            // button first.
            btn.nextFocusDownId = R.id.listCategories
            btn.setOnFocusChangeListener { v, hasFocus ->
                paintSearchLabel(v as TextView, hasFocus)
                if (hasFocus) focusZone = ZONE_SEARCH
            }
        }
    }

    private fun paintSearchLabel(btn: TextView, focused: Boolean) {
        val tint = getColor(if (focused) R.color.focus else R.color.muted)
        btn.setTextColor(tint)
        // Both the relative and the absolute compound slots are tinted, and each drawable is
        // mutated before setTint.
        btn.compoundDrawablesRelative.forEach { it?.mutate()?.setTint(tint) }
        btn.compoundDrawables.forEach { it?.mutate()?.setTint(tint) }
    }

    /**
     * Walks up the parent chain from the focused view. It returns true for the parent itself or
     * any descendant, and false for a null focus.
     */
    private fun isIn(parent: View, focused: View?): Boolean {
        var current: View? = focused
        while (current != null) {
            if (current === parent) return true
            current = current.parent as? View
        }
        return false
    }

    private fun moveFocusToGrid() {
        // With nothing to focus yet, the move is remembered and the load is started. applySeries
        // or loadSeriesFor finishes it, or applySeries drops it when the category has none.
        if (posterAdapter.itemCount == 0) {
            pendingFocusGrid = true
            loadSeriesFor(categoryAdapter.selectedIndex())
            return
        }
        pendingFocusGrid = false
        focusZone = ZONE_GRID
        categoryAdapter.clearFocusVisual()
        // Clamps to the current list; for example, gridIndex 12 with 8 items focuses position 7.
        val pos = gridIndex.coerceIn(0, posterAdapter.itemCount - 1)
        requestChildFocus(gridPosters, pos)
    }

    private fun moveFocusToCategories() {
        pendingFocusGrid = false
        focusZone = ZONE_CATEGORIES
        categoryAdapter.setShowCurrentMarker(false)
        requestChildFocus(listCategories, categoryAdapter.selectedIndex())
    }

    /**
     * Negative positions are ignored. The first post waits for pending layout; if the row is not
     * bound yet, the list scrolls to it and tries once more after the next layout, and focus is
     * not requested when the row still isn't bound.
     */
    private fun requestChildFocus(list: RecyclerView, position: Int) {
        if (position < 0) return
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

    private fun loadCategories() {
        lifecycleScope.launch {
            try {
                txtStatus.text = "Carregando categorias..."
                // Fetched only on a cache miss, and the fresh list is stored for later visits.
                val cats = ContentCache.seriesCategories() ?: run {
                    val fresh = withContext(Dispatchers.IO) { PanelApi().seriesCategories(session) }
                    ContentCache.putSeriesCategories(fresh)
                    fresh
                }
                categories.clear()
                categories.addAll(cats)
                // Blank names become "Categoria <id>". categories stays index-aligned with the
                // adapter rows, which loadSeriesFor relies on.
                categoryAdapter.submit(cats.map { it.name.ifBlank { "Categoria ${it.id}" } })
                txtStatus.text = "${cats.size} categorias"
                if (cats.isNotEmpty()) {
                    // The first category is loaded automatically. TV focuses its row, while phones
                    // only mark it selected.
                    loadSeriesFor(0)
                    focusZone = ZONE_CATEGORIES
                    if (FormFactor.isTelevision(this@SeriesHubActivity)) {
                        requestChildFocus(listCategories, 0)
                    } else {
                        categoryAdapter.setSelected(0)
                    }
                }
            } catch (e: Exception) {
                // Any failure is shown as status text. categories is changed only after a
                // successful fetch.
                txtStatus.text = e.message ?: "Falha ao carregar Series"
            }
        }
    }

    private fun loadSeriesFor(index: Int) {
        // An out-of-range index is ignored.
        val cat = categories.getOrNull(index) ?: return
        // The same category already on screen is not reloaded; only a waiting move to the grid is
        // completed.
        if (cat.id == selectedCategoryId && posterAdapter.itemCount > 0) {
            if (pendingFocusGrid) moveFocusToGrid()
            return
        }
        selectedCategoryId = cat.id
        categoryAdapter.setSelected(index)
        gridIndex = 0
        txtGridHeader.text = cat.name.ifBlank { "Series" }
        // Any fling is stopped and the list is reset to the top before the new content arrives.
        gridPosters.stopScroll()
        gridPosters.scrollToPosition(0)

        // On a cache hit the series are applied directly. A running load for another category is
        // not cancelled here, but the selectedCategoryId check after its fetch keeps it from
        // replacing these posters.
        ContentCache.series(cat.id)?.let {
            applySeries(it)
            return
        }
        // Cancel the previous request so only the latest category's load keeps running. The last
        // category's posters go, so they don't pass for this one's while it loads or after it fails.
        posterAdapter.submit(emptyList())
        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            try {
                txtStatus.text = "Carregando series..."
                val series = withContext(Dispatchers.IO) { PanelApi().seriesList(session, cat.id) }
                // The result is cached even if the user has moved to another category meanwhile.
                ContentCache.putSeries(cat.id, series)
                if (selectedCategoryId == cat.id) applySeries(series)
            } catch (e: Exception) {
                // A load cancelled for a newer category leaves that one's status alone.
                if (e is CancellationException) throw e
                txtStatus.text = e.message ?: "Falha ao carregar series"
            }
        }
    }

    private fun applySeries(series: List<SeriesItem>) {
        // Blank names become "Serie <id>".
        posterAdapter.submit(
            series.map { PosterItem(it.id, it.name.ifBlank { "Serie ${it.id}" }, it.cover) }
        )
        txtStatus.text = "${series.size} series"
        gridIndex = 0
        // Posted so the scroll runs after the new list has been laid out.
        gridPosters.post { gridPosters.scrollToPosition(0) }
        // An empty category drops the waiting move, so focus stays on the category list.
        if (series.isEmpty()) pendingFocusGrid = false
        if (pendingFocusGrid) moveFocusToGrid()
    }
}
