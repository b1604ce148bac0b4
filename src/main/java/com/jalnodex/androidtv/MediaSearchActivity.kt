/*
 * Searches the movie or series catalogue and shows the hits in a poster grid. Each keystroke
 * schedules a search after a delay on a main-thread handler, while the button or the keyboard
 * search action posts it at once. Each run cancels the previous coroutine job, queries PanelApi on
 * the IO dispatcher, replaces the adapter contents and resets gridIndex. The D-pad handling reads
 * gridIndex and the span to move focus between the field, the button and the grid. Picking a
 * poster opens the detail screen that matches the kind taken from the launching intent.
 */
package com.jalnodex.androidtv

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalnodex.androidtv.data.BrandTheme
import com.jalnodex.androidtv.data.PanelApi
import com.jalnodex.androidtv.data.SessionStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MediaSearchActivity : AppCompatActivity() {

    private lateinit var session: SessionStore
    private lateinit var theme: BrandTheme

    private lateinit var txtTitle: TextView
    private lateinit var txtStatus: TextView
    private lateinit var inputSearch: EditText
    private lateinit var btnDoSearch: TextView
    private lateinit var gridResults: RecyclerView
    private lateinit var posterAdapter: PosterGridAdapter

    /**
     * Recomputed on every read: the adapter and layout manager get the value once in onCreate,
     * while dispatchKeyEvent reads it again on each Up press.
     */
    private val searchSpan: Int get() = FormFactor.posterSpan(this)

    /**
     * Any value other than KIND_SERIES is handled as movies by every branch below.
     */
    private var kind: String = KIND_MOVIES
    /**
     * Set by the position callback given to the adapter and reset to 0 for each new result set; a
     * value below searchSpan means the first row.
     */
    private var gridIndex = 0
    private var searchJob: Job? = null
    /**
     * The pending delayed search; the handler keeps only this one, so a newer call can remove it.
     */
    private var debounceRunnable: Runnable? = null
    private val debounceHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FormFactor.applyProfileOrientation(this)
        FormFactor.applyImmersivePhone(this)
        session = SessionStore(applicationContext)
        theme = BrandTheme(applicationContext)

        // Returns before setContentView, so the view fields stay unset; onDestroy only touches the
        // handler, the runnable and the job.
        if (!session.hasSession()) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }

        // A missing extra or one of only spaces becomes "" after trim and orEmpty, so ifBlank
        // falls back to movies.
        kind = intent.getStringExtra(EXTRA_KIND)?.trim().orEmpty().ifBlank { KIND_MOVIES }
        setContentView(R.layout.activity_media_search)

        txtTitle = findViewById(R.id.txtTitle)
        txtStatus = findViewById(R.id.txtStatus)
        inputSearch = findViewById(R.id.inputSearch)
        btnDoSearch = findViewById(R.id.btnDoSearch)
        gridResults = findViewById(R.id.gridResults)

        txtTitle.text = if (kind == KIND_SERIES) "Buscar series" else "Buscar filmes"
        findViewById<View>(R.id.btnBack)?.setOnClickListener { finish() }

        // The first position callback opens the chosen result and the second records its position
        // for the D-pad logic.
        posterAdapter = PosterGridAdapter(
            theme,
            searchSpan,
            { pos -> openResult(pos) },
            { pos -> gridIndex = pos },
            {},
            null
        )
        gridResults.layoutManager = GridLayoutManager(this, searchSpan)
        gridResults.adapter = posterAdapter
        // The grid itself takes no focus, so focus lands directly on its poster views.
        gridResults.isFocusable = false
        gridResults.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS

        bindSearchControls()
        inputSearch.requestFocus()
    }

    private fun bindSearchControls() {
        btnDoSearch.background = theme.homeCardBackground(false, true, 10f)
        btnDoSearch.setOnClickListener { runSearch(inputSearch.text?.toString().orEmpty(), immediate = true) }
        // Focus styling and explicit focus links are needed only for D-pad navigation on TV.
        if (FormFactor.isTelevision(this)) {
            inputSearch.isFocusable = true
            inputSearch.isFocusableInTouchMode = true
            btnDoSearch.isFocusable = true
            btnDoSearch.isFocusableInTouchMode = true
            btnDoSearch.isClickable = true
            inputSearch.onFocusChangeListener = View.OnFocusChangeListener { view, focused ->
                view.background = theme.loginFieldBackground(focused)
            }
            btnDoSearch.onFocusChangeListener = View.OnFocusChangeListener { view, focused ->
                view.background = theme.homeCardBackground(focused, true, 10f)
            }
            inputSearch.background = theme.loginFieldBackground(false)
            inputSearch.nextFocusDownId = R.id.btnDoSearch
            inputSearch.nextFocusRightId = R.id.btnDoSearch
            btnDoSearch.nextFocusLeftId = R.id.inputSearch
            btnDoSearch.nextFocusUpId = R.id.inputSearch
        }
        // Returns true only for the search action, so other keyboard actions keep their default
        // handling.
        inputSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                runSearch(inputSearch.text?.toString().orEmpty(), immediate = true)
                true
            } else {
                false
            }
        }
        inputSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                runSearch(s?.toString().orEmpty(), immediate = false)
            }
        })
    }

    /**
     * Only TV key-down events are intercepted; everything else goes to the default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (!FormFactor.isTelevision(this) || event.action != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event)
        }
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                // Leaving the first grid row moves focus back to the search button
                if (currentFocus.isIn(gridResults) && gridIndex < searchSpan) {
                    btnDoSearch.requestFocus()
                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                // Down from the field or the button goes to the first poster, but only when there
                // are results.
                if (currentFocus == inputSearch || currentFocus == btnDoSearch) {
                    if (posterAdapter.itemCount > 0) {
                        requestChildFocus(0)
                        return true
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive mode is reapplied each time the window regains focus.
        if (hasFocus) FormFactor.applyImmersivePhone(this)
    }

    override fun onDestroy() {
        // Removes the pending search and cancels the running one so neither touches the views
        // after destroy.
        debounceRunnable?.let { debounceHandler.removeCallbacks(it) }
        searchJob?.cancel()
        super.onDestroy()
    }

    private fun runSearch(raw: String, immediate: Boolean) {
        // Dropping the earlier runnable first means only the latest text can start a search.
        debounceRunnable?.let { debounceHandler.removeCallbacks(it) }
        val query = raw.trim()
        // For "a ", the trimmed length is 1, below 2, so the running search is cancelled, the grid
        // is cleared and the hint is shown.
        if (query.length < MIN_CHARS) {
            searchJob?.cancel()
            posterAdapter.submit(emptyList())
            txtStatus.text = "Digite pelo menos $MIN_CHARS letras"
            return
        }
        val runnable = Runnable { executeSearch(query) }
        debounceRunnable = runnable
        if (immediate) {
            // Even an immediate search is posted, so it runs on a later pass of the main loop.
            debounceHandler.post(runnable)
        } else {
            // Each keystroke removes the pending runnable and restarts the 450 ms wait, so a
            // search starts only after typing pauses.
            debounceHandler.postDelayed(runnable, DEBOUNCE_MS)
        }
    }

    private fun executeSearch(query: String) {
        // Cancelling before launching keeps an older, slower request from overwriting newer
        // results.
        searchJob?.cancel()
        searchJob = lifecycleScope.launch {
            try {
                txtStatus.text = "Buscando..."
                // The network call and the mapping to PosterItem run off the main thread. Series
                // items get an empty ext, and movie items fall back to "mp4" when the container
                // extension is blank.
                val items = withContext(Dispatchers.IO) {
                    if (kind == KIND_SERIES) {
                        PanelApi().seriesSearch(session, query).map {
                            PosterItem(it.id, it.name, it.cover, "")
                        }
                    } else {
                        PanelApi().vodSearch(session, query).map {
                            PosterItem(
                                id = it.id,
                                title = it.name,
                                imageUrl = it.cover,
                                ext = it.containerExtension.ifBlank { "mp4" }
                            )
                        }
                    }
                }
                posterAdapter.submit(items)
                // The new list starts focus tracking from the first cell again.
                gridIndex = 0
                txtStatus.text = if (items.isEmpty()) {
                    "Nenhum resultado para \"$query\""
                } else {
                    "${items.size} resultado(s)"
                }
            } catch (e: Exception) {
                // A search cancelled for a newer or shorter query leaves the grid and hint to it.
                if (e is CancellationException) throw e
                // Any other failure clears the grid and shows the error message, or a fixed text
                // when it has none.
                posterAdapter.submit(emptyList())
                txtStatus.text = e.message ?: "Nao foi possivel buscar agora"
            }
        }
    }

    private fun openResult(position: Int) {
        // A position that has no item opens nothing.
        val item = posterAdapter.getItem(position) ?: return
        if (kind == KIND_SERIES) {
            startActivity(
                Intent(this, SeriesDetailActivity::class.java)
                    .putExtra("series_id", item.id)
                    .putExtra("series_name", item.title)
                    .putExtra("cover", item.imageUrl)
            )
        } else {
            startActivity(
                Intent(this, MovieDetailActivity::class.java)
                    .putExtra("stream_id", item.id)
                    .putExtra("title", item.title)
                    .putExtra("cover", item.imageUrl)
                    .putExtra("ext", item.ext.ifBlank { "mp4" })
            )
        }
    }

    private fun requestChildFocus(position: Int) {
        // Positions outside the current list are ignored.
        if (position !in 0 until posterAdapter.itemCount) return
        // Posting waits for the grid to lay out. An item that is not bound yet is scrolled into
        // view first and looked up again one pass later. If it is still missing, no poster takes
        // focus.
        gridResults.post {
            val holder = gridResults.findViewHolderForAdapterPosition(position)
            if (holder != null) {
                holder.itemView.requestFocus()
            } else {
                gridResults.scrollToPosition(position)
                gridResults.post {
                    gridResults.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus()
                }
            }
        }
    }

    /**
     * Walks up the parent chain. It is true when the view is the parent itself or inside it, and
     * false for a null view.
     */
    private fun View?.isIn(parent: View): Boolean {
        var node = this
        while (node != null) {
            if (node === parent) return true
            node = node.parent as? View
        }
        return false
    }

    /**
     * EXTRA_KIND and the two kind values are public so callers can build the launching intent.
     */
    companion object {
        const val EXTRA_KIND = "kind"
        const val KIND_MOVIES = "movies"
        const val KIND_SERIES = "series"
        private const val MIN_CHARS = 2
        private const val DEBOUNCE_MS = 450L
    }
}
