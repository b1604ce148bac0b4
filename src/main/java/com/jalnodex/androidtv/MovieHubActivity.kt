/*
 * Shows a movie browser with a category list, a poster grid and a search button above them.
 * Categories load once at creation, from ContentCache or from PanelApi on the IO dispatcher.
 * Picking a category runs loadMoviesFor, which applies a cached list at once or starts a
 * cancellable fetch whose result is dropped if the selection changed in the meantime. On
 * television, dispatchKeyEvent uses focusZone, gridIndex and the span to move the D-pad between
 * the three areas. A move into an empty grid waits in pendingFocusGrid until applyMovies delivers
 * the posters.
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
import com.jalnodex.androidtv.data.SessionStore
import com.jalnodex.androidtv.data.VodCategory
import com.jalnodex.androidtv.data.VodMovie
import com.jalnodex.androidtv.data.WatchlistStore

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MovieHubActivity : AppCompatActivity() {
    companion object {
        /**
         * Values of focusZone. dispatchKeyEvent checks them alongside currentFocus, so either one
         * can identify where the user is.
         */
        private const val ZONE_SEARCH = "search"
        private const val ZONE_CATEGORIES = "categories"
        private const val ZONE_GRID = "grid"
    }

    private lateinit var session: SessionStore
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
     * Id of the category whose posters are shown or being fetched. loadMoviesFor compares against
     * it to skip a reload, and a running fetch compares against it to drop a result that is no
     * longer wanted.
     */
    private var selectedCategoryId: String = ""
    /**
     * Holds only the latest movie fetch, so a new category can cancel it.
     */
    private var loadJob: Job? = null
    private var focusZone = ZONE_CATEGORIES
    /**
     * Adapter position of the last focused poster. Together with getSpan it gives the column that
     * the left key tests, and it resets to 0 on each category change.
     */
    private var gridIndex = 0
    /**
     * Set when focus is asked to enter an empty grid. applyMovies or a repeat loadMoviesFor
     * completes the move, while moveFocusToCategories or an empty result clears it.
     */
    private var pendingFocusGrid = false

    /**
     * Read from FormFactor on every call, so the layout span and the first-column test in
     * dispatchKeyEvent use the same value.
     */
    private fun getSpan(): Int = FormFactor.posterSpan(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FormFactor.applyProfileOrientation(this)
        FormFactor.applyImmersivePhone(this)
        session = SessionStore(applicationContext)
        watchlist = WatchlistStore(applicationContext, session)
        theme = BrandTheme(applicationContext)
        setContentView(R.layout.activity_media_hub)
        findViewById<TextView>(R.id.txtTitle).text = theme.homeMoviesText
        findViewById<View?>(R.id.btnBack)?.setOnClickListener { finish() }
        bindSearchButton("movies")
        txtStatus = findViewById(R.id.txtStatus)
        txtGridHeader = findViewById(R.id.txtGridHeader)
        listCategories = findViewById(R.id.listCategories)
        gridPosters = findViewById(R.id.gridPosters)
        // The lists themselves take no focus, but FOCUS_AFTER_DESCENDANTS lets their rows take it,
        // so requestChildFocus lands on an item.
        listCategories.isFocusable = false
        listCategories.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        gridPosters.isFocusable = false
        gridPosters.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        // The first callback marks the categories zone, hides the current marker and loads that
        // row's movies only on television. The second callback loads the movies and, on
        // television, also moves focus into the grid.
        categoryAdapter = CategoryListAdapter(theme, { index ->
            focusZone = ZONE_CATEGORIES
            categoryAdapter.setShowCurrentMarker(false)
            if (FormFactor.isTelevision(this)) loadMoviesFor(index)
        }, { index ->
            loadMoviesFor(index)
            if (FormFactor.isTelevision(this)) {
                moveFocusToGrid()
            }
        })
        // The callbacks run in this order: open MovieDetailActivity with the poster's id, title,
        // cover and ext; record the grid zone and the focused index; return to the categories;
        // toggle the watchlist.
        posterAdapter = PosterGridAdapter(theme, getSpan(),
            { index ->
                posterAdapter.getItem(index)?.let {
                    startActivity(
                        Intent(this, MovieDetailActivity::class.java)
                            .putExtra("stream_id", it.id)
                            .putExtra("title", it.title)
                            .putExtra("cover", it.imageUrl)
                            .putExtra("ext", it.ext)
                    )
                }
            },
            { index ->
                focusZone = ZONE_GRID
                gridIndex = index
                categoryAdapter.clearFocusVisual()
            },
            {
                moveFocusToCategories()
            },
            { index ->
                posterAdapter.getItem(index)?.let {
                    // toggleMovie returns true when the movie was added and false when it was
                    // removed, and the toast text follows that result.
                    val added = watchlist.toggleMovie(it.id, it.title, it.imageUrl, it.ext)
                    Toast.makeText(this, if (added) "Filme adicionado aos favoritos" else "Filme removido dos favoritos", Toast.LENGTH_SHORT).show()
                }
            })
        listCategories.layoutManager = LinearLayoutManager(this)
        listCategories.adapter = categoryAdapter
        gridPosters.layoutManager = GridLayoutManager(this, FormFactor.posterSpan(this))
        gridPosters.adapter = posterAdapter
        loadCategories()
    }

    /**
     * Only ACTION_DOWN is intercepted. Returning true consumes the key, so the default focus
     * search never runs, and any case that falls through goes to super.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            val search = findViewById<View?>(R.id.btnSearch)
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Nothing sits left of the search button, so the key is swallowed.
                    if (currentFocus == search || focusZone == ZONE_SEARCH) return true
                    // Leaving the first grid column jumps back to the category list
                    if (focusZone == ZONE_GRID || gridPosters.isIn(currentFocus)) {
                        // With a span of 5, gridIndex 10 is column 0, so focus jumps to the
                        // categories. gridIndex 7 is column 2, so the default move goes one poster
                        // left.
                        if (gridIndex % getSpan() == 0) {
                            moveFocusToCategories()
                            return true
                        }
                    }
                    // The category list is the leftmost area, so left there keeps focus in place.
                    if (focusZone == ZONE_CATEGORIES || listCategories.isIn(currentFocus)) {
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (currentFocus == search || focusZone == ZONE_SEARCH) return true
                    // Right from the categories enters the grid at the remembered gridIndex.
                    if (focusZone == ZONE_CATEGORIES || listCategories.isIn(currentFocus)) {
                        moveFocusToGrid()
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // Moving up from the first category reaches the search button
                    if (search != null && (focusZone == ZONE_CATEGORIES || listCategories.isIn(currentFocus))
                        && categoryAdapter.selectedIndex() == 0) {
                        // The zone is set before requestFocus, although the focus listener also
                        // sets it on television.
                        focusZone = ZONE_SEARCH
                        search.requestFocus()
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // Down from search returns to the currently selected category row.
                    if (search != null && (currentFocus == search || focusZone == ZONE_SEARCH)) {
                        moveFocusToCategories()
                        return true
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun bindSearchButton(kind: String) {
        val btn = findViewById<TextView?>(R.id.btnSearch) ?: return
        btn.visibility = View.VISIBLE
        btn.setOnClickListener {
            startActivity(Intent(this, MediaSearchActivity::class.java).putExtra("kind", kind))
        }
        // Converts 14dp to pixels, for example 28 px at a density of 2.0. mutate keeps the tint
        // from reaching other users of the same drawable.
        val iconSize = (14 * resources.displayMetrics.density).toInt()
        val search = getDrawable(R.drawable.ic_search)?.mutate()
        search?.setBounds(0, 0, iconSize, iconSize)
        btn.setCompoundDrawablesRelative(search, null, null, null)
        paintSearchLabel(btn, false)
        // On television the button loses its background and becomes focusable. Focus then shows
        // only through the label colour, and gaining focus records the search zone.
        if (FormFactor.isTelevision(this)) {
            btn.background = null
            btn.isFocusable = true
            btn.isFocusableInTouchMode = true
            btn.isClickable = true
            btn.nextFocusDownId = R.id.listCategories
            btn.setOnFocusChangeListener { v, hasFocus ->
                paintSearchLabel(v as TextView, hasFocus)
                if (hasFocus) focusZone = ZONE_SEARCH
            }
        }
    }

    private fun paintSearchLabel(btn: TextView, focused: Boolean) {
        val color = getColor(if (focused) R.color.focus else R.color.muted)
        btn.setTextColor(color)
        // Tints both the relative and the absolute compound drawable sets, so the icon recolours
        // in either layout direction.
        btn.compoundDrawablesRelative.forEach { it?.mutate()?.setTint(color) }
        btn.compoundDrawables.forEach { it?.mutate()?.setTint(color) }
    }

    // True when view is this view or one of its descendants
    private fun View.isIn(view: View?): Boolean {
        var v: View? = view
        while (v != null) {
            if (v === this) return true
            // The root's parent is not a View, so the safe cast yields null and ends the walk.
            v = v.parent as? View
        }
        return false
    }

    private fun moveFocusToGrid() {
        // With an empty grid, focus cannot move yet. The move is flagged and finished by
        // applyMovies once the posters arrive, or dropped when the category has none.
        if (posterAdapter.itemCount == 0) {
            pendingFocusGrid = true
            loadMoviesFor(categoryAdapter.selectedIndex())
            return
        }
        pendingFocusGrid = false
        focusZone = ZONE_GRID
        categoryAdapter.clearFocusVisual()
        // Clamps the remembered position to the current list. For example, gridIndex 30 with 12
        // posters focuses index 11.
        val index = gridIndex.coerceIn(0, posterAdapter.itemCount - 1)
        gridPosters.requestChildFocus(index)
    }

    private fun moveFocusToCategories() {
        pendingFocusGrid = false
        focusZone = ZONE_CATEGORIES
        categoryAdapter.setShowCurrentMarker(false)
        listCategories.requestChildFocus(categoryAdapter.selectedIndex())
    }

    /**
     * A negative index, meaning nothing is selected, is ignored. The post waits for pending
     * layout. If the row is still not bound, the list scrolls to it and retries once on the next
     * frame, giving up quietly after that.
     */
    private fun RecyclerView.requestChildFocus(index: Int) {
        if (index < 0) return
        post {
            val holder = findViewHolderForAdapterPosition(index)
            if (holder != null) {
                holder.itemView.requestFocus()
            } else {
                scrollToPosition(index)
                post { findViewHolderForAdapterPosition(index)?.itemView?.requestFocus() }
            }
        }
    }

    private fun loadCategories() {
        lifecycleScope.launch {
            try {
                txtStatus.text = "Carregando categorias..."
                // Reads the cache first. On a miss it fetches on IO and stores the result, and any
                // failure lands in the catch, which shows the message.
                val loadedCategories = ContentCache.movieCategories()
                    ?: withContext(Dispatchers.IO) { PanelApi().vodCategories(session) }.also {
                        ContentCache.putMovieCategories(it)
                    }
                categories.clear()
                categories.addAll(loadedCategories)
                // A blank category name is shown as its id label.
                categoryAdapter.submit(loadedCategories.map { it.name.ifBlank { "Categoria ${it.id}" } })
                txtStatus.text = "${categories.size} categorias"
                // The first category loads automatically. On television row 0 receives focus,
                // while elsewhere it is only marked as selected.
                if (categories.isNotEmpty()) {
                    loadMoviesFor(0)
                    focusZone = ZONE_CATEGORIES
                    if (FormFactor.isTelevision(this@MovieHubActivity)) {
                        listCategories.requestChildFocus(0)
                    } else {
                        categoryAdapter.setSelected(0)
                    }
                }
            } catch (e: Exception) {
                txtStatus.text = e.message ?: "Falha ao carregar Filmes"
            }
        }
    }

    private fun loadMoviesFor(index: Int) {
        // An index outside the list is ignored.
        val c = categories.getOrNull(index) ?: return
        // The same category with posters already shown is not reloaded, and only a pending grid
        // move is completed. An empty grid for the same id does reload.
        if (c.id == selectedCategoryId && posterAdapter.itemCount > 0) {
            if (pendingFocusGrid) moveFocusToGrid()
            return
        }
        selectedCategoryId = c.id
        categoryAdapter.setSelected(index)
        // A new category starts at the first poster, so the column test starts from column 0.
        gridIndex = 0
        txtGridHeader.text = c.name.ifBlank { "Filmes" }
        gridPosters.stopScroll()
        gridPosters.scrollToPosition(0)
        // A cached list is applied right away, with no coroutine.
        ContentCache.movies(c.id)?.let {
            applyMovies(it)
            return
        }
        // A cache hit above returns before this cancel, but a still-running older job is then
        // stopped by the category check after its fetch. The last category's posters go, so they
        // don't pass for this one's while it loads or after it fails.
        posterAdapter.submit(emptyList())
        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            try {
                txtStatus.text = "Carregando filmes..."
                val movies = withContext(Dispatchers.IO) { PanelApi().vodMovies(session, c.id) }
                // The cache is filled even for a stale result, so returning to that category later
                // skips the network.
                ContentCache.putMovies(c.id, movies)
                if (selectedCategoryId != c.id) return@launch
                applyMovies(movies)
            } catch (e: Exception) {
                // A load cancelled for a newer category leaves that one's status alone.
                if (e is CancellationException) throw e
                txtStatus.text = e.message ?: "Falha ao carregar filmes"
            }
        }
    }

    private fun applyMovies(movies: List<VodMovie>) {
        // A blank name becomes "Filme" plus the id, and a blank extension defaults to mp4.
        posterAdapter.submit(movies.map { PosterItem(it.id, it.name.ifBlank { "Filme ${it.id}" }, it.cover, it.containerExtension.ifBlank { "mp4" }) })
        txtStatus.text = "${movies.size} filmes"
        gridIndex = 0
        // Posted so that the scroll runs after the new list has been laid out.
        gridPosters.post { gridPosters.scrollToPosition(0) }
        // Without this clear, moveFocusToGrid would find the grid empty and call loadMoviesFor
        // again. That call would hit the cache and return here, looping without end.
        if (movies.isEmpty()) pendingFocusGrid = false
        if (pendingFocusGrid) moveFocusToGrid()
    }
}
