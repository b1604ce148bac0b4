/*
 * Shows one movie's detail screen. It first draws a placeholder from the intent extras, then fills
 * it from a cache or from network calls, and offers play, favorite and back actions. onCreate
 * reads the extras, wires the views and focus links, binds the placeholder and calls loadDetail.
 * loadDetail and its coroutine rewrite the shared fields detail, movieTitle, movieExt and
 * movieCover, which toggleFavorite and playMovie later read with fallbacks to the extras.
 * dispatchKeyEvent and focusCastAt move D-pad focus between the button row and a horizontal cast
 * list, and castIndex holds the cast position to return to.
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
import coil.load
import com.jalnodex.androidtv.data.BrandTheme
import com.jalnodex.androidtv.data.ContentCache
import com.jalnodex.androidtv.data.PanelApi
import com.jalnodex.androidtv.data.SessionStore
import com.jalnodex.androidtv.data.VodMovieDetail
import com.jalnodex.androidtv.data.WatchlistStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MovieDetailActivity : AppCompatActivity() {

    lateinit var session: SessionStore
    private lateinit var watchlist: WatchlistStore

    /**
     * Comes from the intent extra. When blank, loading is skipped and favoriting and playback
     * refuse to act.
     */
    var movieId: String = ""
    private var movieTitle: String = ""
    private var movieCover: String = ""
    /**
     * Fallback extension, used whenever the extra or the loaded detail gives a blank one.
     */
    private var movieExt: String = "mp4"
    /**
     * Stays null until the cache or the network supplies a detail, so every reader falls back to
     * the extras-based fields.
     */
    private var detail: VodMovieDetail? = null
    private lateinit var theme: BrandTheme

    private lateinit var imgBackdrop: ImageView
    private lateinit var imgPoster: ImageView
    private lateinit var txtTitle: TextView
    private lateinit var txtMeta: TextView
    private lateinit var txtPlot: TextView
    private lateinit var txtCastHeader: TextView
    private lateinit var txtStatus: TextView
    private lateinit var listCast: RecyclerView
    private lateinit var castAdapter: CastListAdapter
    private lateinit var btnPlay: TextView
    private lateinit var btnFavorite: TextView
    private lateinit var btnBack: TextView
    /**
     * Cast position reported by the adapter callback or set by focusCastAt, and reset to 0 by each
     * bindShell.
     */
    private var castIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FormFactor.applyProfileOrientation(this)
        FormFactor.applyImmersivePhone(this)
        session = SessionStore(applicationContext)
        watchlist = WatchlistStore(applicationContext, session)
        theme = BrandTheme(applicationContext)
        setContentView(R.layout.activity_movie_detail)

        movieId = intent.getStringExtra(EXTRA_STREAM_ID).orEmpty()
        movieTitle = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        movieCover = intent.getStringExtra(EXTRA_COVER).orEmpty()
        movieExt = intent.getStringExtra(EXTRA_EXT).orEmpty().ifBlank { "mp4" }

        imgBackdrop = findViewById(R.id.imgBackdrop)
        imgPoster = findViewById(R.id.imgPoster)
        txtTitle = findViewById(R.id.txtTitle)
        txtMeta = findViewById(R.id.txtMeta)
        txtPlot = findViewById(R.id.txtPlot)
        txtCastHeader = findViewById(R.id.txtCastHeader)
        txtStatus = findViewById(R.id.txtStatus)
        listCast = findViewById(R.id.listCast)
        btnPlay = findViewById(R.id.btnPlay)
        btnFavorite = findViewById(R.id.btnFavorite)
        btnBack = findViewById(R.id.btnBack)

        // The Int the adapter passes to this callback becomes castIndex, which D-pad up uses to
        // pick the cast item to focus.
        castAdapter = CastListAdapter(theme) { castIndex = it }
        listCast.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        listCast.adapter = castAdapter
        // The list itself never takes focus. Its children can, and the item animator is removed so
        // rebinding the cast runs no item animations.
        listCast.isFocusable = false
        listCast.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        listCast.itemAnimator = null
        styleActionButtons()

        // Clearing explicit up targets leaves D-pad up from the buttons to the handling in
        // dispatchKeyEvent.
        btnPlay.nextFocusUpId = View.NO_ID
        btnFavorite.nextFocusUpId = View.NO_ID
        btnBack.nextFocusUpId = View.NO_ID
        btnPlay.nextFocusRightId = R.id.btnFavorite
        btnFavorite.nextFocusLeftId = R.id.btnPlay
        btnFavorite.nextFocusRightId = R.id.btnBack
        btnBack.nextFocusLeftId = R.id.btnFavorite

        // Gives the screen a title, poster and meta before any load finishes, using "Filme" when
        // no title was passed.
        bindShell(
            VodMovieDetail(
                id = movieId,
                name = movieTitle.ifBlank { "Filme" },
                cover = movieCover,
                containerExtension = movieExt
            )
        )

        btnPlay.setOnClickListener { playMovie() }
        btnFavorite.setOnClickListener { toggleFavorite() }
        btnBack.setOnClickListener { finish() }
        refreshFavoriteLabel()
        btnPlay.requestFocus()

        // With no id the screen keeps the placeholder and shows a status message; the buttons stay
        // wired but check the id themselves.
        if (movieId.isBlank()) {
            txtStatus.text = "Filme invalido"
            return
        }

        loadDetail()
    }

    // D-pad navigation between the action buttons and the cast row
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are intercepted, so key-up and unmatched cases fall through to the
        // default handling at the end.
        if (event.action == KeyEvent.ACTION_DOWN) {
            val focus = currentFocus
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    if (focus == btnPlay || focus == btnFavorite || focus == btnBack) {
                        if (hasCast()) {
                            // hasCast guarantees at least one item, so the range is never empty;
                            // for example castIndex 7 with 5 items clamps to 4.
                            focusCastAt(castIndex.coerceIn(0, castAdapter.itemCountSafe() - 1))
                            return true
                        }
                    }
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (isInCast(focus)) {
                        btnPlay.requestFocus()
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (isInCast(focus)) {
                        // At either end the key is still consumed, so focus never leaves the cast
                        // row sideways; for example LEFT at index 0 does nothing.
                        if (castIndex > 0) focusCastAt(castIndex - 1)
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (isInCast(focus)) {
                        if (castIndex < castAdapter.itemCountSafe() - 1) focusCastAt(castIndex + 1)
                        return true
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun hasCast(): Boolean {
        return listCast.visibility == View.VISIBLE && castAdapter.itemCountSafe() > 0
    }

    /**
     * Walks up the parent chain because focus sits on an item view or one of its descendants,
     * never on the list itself.
     */
    private fun isInCast(view: View?): Boolean {
        var current = view
        while (current != null) {
            if (current === listCast) return true
            current = current.parent as? View
        }
        return false
    }

    private fun focusCastAt(index: Int) {
        if (!hasCast()) return
        val safeIndex = index.coerceIn(0, castAdapter.itemCountSafe() - 1)
        castIndex = safeIndex
        listCast.stopScroll()
        listCast.scrollToPosition(safeIndex)
        // The holder may not exist until the scroll has been laid out, so the lookup waits one
        // post and retries once more; if it is still missing, focus stays where it was.
        listCast.post {
            val holder = listCast.findViewHolderForAdapterPosition(safeIndex)
            if (holder != null) {
                holder.itemView.requestFocus()
            } else {
                listCast.post {
                    listCast.findViewHolderForAdapterPosition(safeIndex)?.itemView?.requestFocus()
                }
            }
        }
    }

    private fun styleActionButtons() {
        val d = resources.displayMetrics.density
        for (b in listOf(btnPlay, btnFavorite, btnBack)) {
            // Text color starts from the button's current focus state and is repainted on every
            // focus change.
            b.background = FocusDrawables.panelRow(theme, d, 10f)
            paintActionButton(b, b.isFocused)
            b.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                paintActionButton(v as TextView, hasFocus)
            }
        }
    }

    private fun paintActionButton(b: TextView, hasFocus: Boolean) {
        b.setTextColor(if (hasFocus) theme.panelTextActive() else theme.panelTextIdle())
    }

    private fun refreshFavoriteLabel() {
        btnFavorite.text = if (watchlist.isMovieFavorite(movieId)) {
            "Remover fav."
        } else {
            "Favoritar"
        }
    }

    private fun toggleFavorite() {
        if (movieId.isBlank()) {
            Toast.makeText(this, "Filme sem ID para favoritar", Toast.LENGTH_SHORT).show()
            return
        }
        // Each field prefers the loaded detail and falls back to the values taken from the extras
        // when the detail is null or the field is blank.
        val d = detail
        val exists = watchlist.toggleMovie(
            id = movieId,
            title = d?.name.orEmpty().ifBlank { movieTitle },
            cover = d?.cover.orEmpty().ifBlank { movieCover },
            ext = d?.containerExtension.orEmpty().ifBlank { movieExt },
            plot = d?.plot.orEmpty(),
            genre = d?.genre.orEmpty(),
            rating = d?.rating.orEmpty(),
            duration = d?.duration.orEmpty(),
            year = d?.year.orEmpty()
        )
        // The label is re-read from the watchlist, and the returned flag picks the added or
        // removed message.
        refreshFavoriteLabel()
        Toast.makeText(
            this,
            if (exists) "Filme adicionado aos favoritos" else "Filme removido dos favoritos",
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun loadDetail() {
        // A cache hit is bound directly and no network request is made.
        val cached = ContentCache.movieDetail(movieId)
        if (cached != null) {
            detail = cached
            // Null falls back through the elvis operator and blank through ifBlank, so the current
            // value is kept in both cases.
            movieExt = cached.containerExtension?.ifBlank { movieExt } ?: movieExt
            movieTitle = cached.name?.ifBlank { movieTitle } ?: movieTitle
            movieCover = cached.cover?.ifBlank { movieCover } ?: movieCover
            bindShell(cached)
            txtStatus.text = if (cached.cast.isNotEmpty()) "" else "Elenco indisponivel"
            return
        }
        txtStatus.text = "Carregando detalhes..."
        // Runs on the activity's lifecycle scope, so it is cancelled when the activity is
        // destroyed. The requests run on the IO dispatcher and view updates resume on the main
        // thread.
        lifecycleScope.launch {
            try {
                val loaded = withContext(Dispatchers.IO) {
                    PanelApi().vodInfo(session, movieId, movieTitle, movieCover, movieExt)
                }
                detail = loaded
                movieExt = loaded.containerExtension?.ifBlank { movieExt } ?: movieExt
                movieTitle = loaded.name.orEmpty().ifBlank { movieTitle }
                bindShell(loaded)
                // When cast photos are missing, a second request fetches cast, using the actors
                // string or, if blank, the cast names joined with commas.
                if (loaded.hasCastPhotos()) {
                    txtStatus.text = ""
                } else {
                    txtStatus.text = "Carregando elenco..."
                    val castTitle = loaded.name.orEmpty().ifBlank { movieTitle }
                    val linkCast = withContext(Dispatchers.IO) {
                        PanelApi().vodCast(
                            session,
                            castTitle,
                            loaded.year,
                            loaded.tmdbId,
                            loaded.actors.ifBlank { loaded.cast.joinToString(", ") { it.name.orEmpty() } }
                        )
                    }
                    // The fetched cast replaces the loaded one if any entry has a photo, or if it
                    // is non-empty while the loaded cast is empty. For example, 3 loaded names and
                    // 2 fetched entries without photos keeps the 3 and clears the status.
                    if (linkCast.any { !it.photo.isNullOrBlank() } || (linkCast.isNotEmpty() && loaded.cast.isEmpty())) {
                        val withCast = loaded.copy(cast = linkCast)
                        detail = withCast
                        bindShell(withCast)
                        txtStatus.text = ""
                    } else if (loaded.cast.isEmpty()) {
                        txtStatus.text = "Elenco indisponivel"
                    } else {
                        txtStatus.text = ""
                    }
                }
                // Stores the final detail, including any replaced cast; an exception from either
                // request skips caching.
                detail?.let { ContentCache.putMovieDetail(it) }
            } catch (e: Exception) {
                // Failure from either request lands here with its message; the placeholder or
                // first-loaded content stays bound.
                txtStatus.text = e.message ?: "Falha ao carregar detalhe"
                if (txtPlot.text.isNullOrBlank()) txtPlot.text = "Sinopse indisponivel."
            }
        }
    }

    /**
     * Called for the placeholder, the cached detail, the loaded detail and the cast-updated copy.
     * Each call resets castIndex to 0.
     */
    private fun bindShell(detail: VodMovieDetail) {
        txtTitle.text = detail.name.orEmpty().ifBlank { movieTitle }.ifBlank { "Filme" }
        txtMeta.text = detail.metaLine().ifBlank { "Filme" }
        txtPlot.text = clampPlot(detail.plot.orEmpty()).ifBlank { "Sem sinopse disponivel." }

        val cover = detail.cover.orEmpty().ifBlank { movieCover }
        if (cover.isNotBlank()) {
            imgPoster.load(cover) { crossfade(true) }
        } else {
            imgPoster.setImageDrawable(null)
        }
        // The backdrop falls back to the poster URL; if both are blank, the previous backdrop
        // image is left in place.
        val backdrop = detail.backdrop.orEmpty().ifBlank { cover }
        if (backdrop.isNotBlank()) {
            imgBackdrop.load(backdrop) { crossfade(true) }
        }

        if (detail.cast.isNotEmpty()) {
            txtCastHeader.visibility = View.VISIBLE
            listCast.visibility = View.VISIBLE
            castIndex = 0
            castAdapter.submit(detail.cast)
        } else {
            txtCastHeader.visibility = View.GONE
            listCast.visibility = View.GONE
            castIndex = 0
        }
    }

    /**
     * Collapses all whitespace runs to single spaces, then cuts long text at 900 chars. If the
     * last space in the cut lies past char 540, it cuts there instead, then strips trailing
     * punctuation and adds "...". For example, a last space at 880 gives 880 chars, while one at
     * 500 gives a hard 900-char cut.
     */
    private fun clampPlot(text: String, maxChars: Int = 900): String {
        val clean = text.replace("\\s+".toRegex(), " ").trim()
        if (clean.length <= maxChars) return clean
        val cut = clean.take(maxChars)
        val idx = cut.lastIndexOf(' ')
        val base = if (idx > (maxChars * 0.6).toInt()) cut.take(idx) else cut
        return base.trimEnd(',', '.', ';', ':', '-', '\u2013', '\u2014', ' ') + "..."
    }

    private fun playMovie() {
        val d = detail
        // Prefers the detail's id and falls back to the extra. With neither, nothing starts.
        val id = d?.id?.ifBlank { movieId } ?: movieId
        if (id.isBlank()) return
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra("stream_id", id)
                .putExtra("title", d?.name?.ifBlank { movieTitle } ?: movieTitle)
                .putExtra("kind", "movie")
                .putExtra("ext", d?.containerExtension?.ifBlank { movieExt } ?: movieExt)
                .putExtra("cover", d?.cover?.ifBlank { movieCover } ?: movieCover)
                .putExtra("resume_ms", watchlist.movieResumeSeconds(id) * 1000L)
        )
    }

    /**
     * These keys are read in onCreate and are the same strings playMovie passes to PlayerActivity.
     */
    companion object {
        const val EXTRA_STREAM_ID = "stream_id"
        const val EXTRA_TITLE = "title"
        const val EXTRA_COVER = "cover"
        const val EXTRA_EXT = "ext"
    }
}
