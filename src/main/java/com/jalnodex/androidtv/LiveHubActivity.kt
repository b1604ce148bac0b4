/*
 * Shows live TV as a category list beside a channel list, with a preview pane that plays a muted
 * stream of the current channel under its logo, name and now/next EPG titles, plus a favorite
 * button. loadCategories fills the categories from ContentCache or PanelApi and then calls
 * loadChannelsFor, which either applies cached channels at once or fetches them in loadJob and
 * hands them to applyChannels. Focus is tracked by the focusZone string: dispatchKeyEvent moves it
 * between categories, channels and the favorite button, and showPreview only starts playback while
 * it is the channel zone. Channel focus goes through showPreview, which debounces and then runs
 * loadEpgFor and startPreviewPlayback; both drop their results if liveChannelIndex no longer
 * points at the same channel. The single ExoPlayer is built lazily, stopped between channels, and
 * released on destroy or before opening PlayerActivity.
 */
package com.jalnodex.androidtv

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.load

import com.jalnodex.androidtv.data.BrandTheme
import com.jalnodex.androidtv.data.ContentCache
import com.jalnodex.androidtv.data.LiveCategory
import com.jalnodex.androidtv.data.LiveChannel
import com.jalnodex.androidtv.data.PanelApi
import com.jalnodex.androidtv.data.SessionStore
import com.jalnodex.androidtv.data.ShortEpg
import com.jalnodex.androidtv.data.WatchlistStore

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LiveHubActivity : AppCompatActivity() {
    internal lateinit var session: SessionStore
    private lateinit var watchlist: WatchlistStore
    private lateinit var theme: BrandTheme
    private lateinit var txtStatus: TextView
    private lateinit var txtChannelsHeader: TextView
    private lateinit var imgPreview: ImageView
    private lateinit var previewPlayerView: PlayerView
    private lateinit var txtPreviewLoading: TextView
    private lateinit var txtPreviewName: TextView
    private lateinit var txtPreviewEpgNow: TextView
    private lateinit var txtPreviewEpgNext: TextView
    private lateinit var btnFavorite: TextView
    private lateinit var listCategories: RecyclerView
    private lateinit var listChannels: RecyclerView
    private lateinit var categoryAdapter: CategoryListAdapter
    internal lateinit var channelAdapter: ChannelListAdapter

    /**
     * Indexes match categoryAdapter rows, so an adapter position can be looked up here with
     * getOrNull.
     */
    private val categories = mutableListOf<LiveCategory>()
    /**
     * Holds the rows last applied to channelAdapter, used as a fallback when looking up the
     * current channel by index.
     */
    private val channels = mutableListOf<LiveChannel>()
    /**
     * Empty until the first category is chosen; loadChannelsFor compares against it to skip
     * reloads and to ignore results for a category the user has left.
     */
    private var selectedCategoryId: String = ""
    /**
     * Holds one of the ZONE_ constants; it decides D-pad routing and whether showPreview may start
     * playback.
     */
    internal var focusZone: String = ZONE_CATEGORIES
    /**
     * Position in channelAdapter treated as the current channel by the favorite button, EPG and
     * preview checks; 0 after each category switch.
     */
    internal var liveChannelIndex: Int = 0
    private var loadJob: Job? = null
    /**
     * Holds only the debounced preview start; showPreview and stopPreviewPlayback cancel it.
     */
    internal var previewJob: Job? = null
    private var previewPlayer: ExoPlayer? = null
    /**
     * Id of the channel whose stream is loaded in the player, empty after stopPreviewPlayback; a
     * match lets startPreviewPlayback resume without resolving the URL again.
     */
    private var previewStreamId: String = ""
    /**
     * Phone tap state: the channel already previewed by a first tap. Reset when the category
     * changes.
     */
    private var phonePreviewChannelId: String = ""
    /**
     * Set when focus should move to channels but the list has no rows yet; cleared once the move
     * happens or can't.
     */
    private var pendingFocusChannels = false
    /**
     * Wall-clock time in ms before which loadEpgFor makes no network request; 0 means no cooldown.
     */
    private var epgCooldownUntilMs: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FormFactor.applyProfileOrientation(this)
        FormFactor.applyImmersivePhone(this)
        // watchlist needs session, so the stores must be built in this order before any listener
        // can use them.
        session = SessionStore(applicationContext)
        watchlist = WatchlistStore(applicationContext, session)
        theme = BrandTheme(applicationContext)
        setContentView(R.layout.activity_live_hub)
        findViewById<TextView>(R.id.txtTitle).text = theme.homeLiveText
        findViewById<View>(R.id.btnBack)?.setOnClickListener { finish() }
        txtStatus = findViewById(R.id.txtStatus)
        txtChannelsHeader = findViewById(R.id.txtChannelsHeader)
        imgPreview = findViewById(R.id.imgPreview)
        previewPlayerView = findViewById(R.id.previewPlayerView)
        txtPreviewLoading = findViewById(R.id.txtPreviewLoading)
        txtPreviewName = findViewById(R.id.txtPreviewName)
        txtPreviewEpgNow = findViewById(R.id.txtPreviewEpgNow)
        txtPreviewEpgNext = findViewById(R.id.txtPreviewEpgNext)
        btnFavorite = findViewById(R.id.btnFavorite)
        listCategories = findViewById(R.id.listCategories)
        listChannels = findViewById(R.id.listChannels)

        // The player view and both lists give up focus so D-pad focus lands on list rows;
        // FOCUS_AFTER_DESCENDANTS lets the rows take it.
        previewPlayerView.useController = false
        previewPlayerView.isFocusable = false
        previewPlayerView.isFocusableInTouchMode = false
        listCategories.isFocusable = false
        listCategories.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        listChannels.isFocusable = false
        listChannels.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS

        // On TV, focusing a category stops any preview and swaps the channel list, so moving
        // through categories browses their channels; a click also loads them, and on TV then moves
        // focus into the channel list.
        categoryAdapter = CategoryListAdapter(
            theme = theme,
            onFocused = { index ->
                focusZone = ZONE_CATEGORIES
                categoryAdapter.setShowCurrentMarker(false)
                if (FormFactor.isTelevision(this@LiveHubActivity)) {
                    stopPreviewPlayback()
                    loadChannelsFor(index)
                }
            },
            onClick = { index ->
                loadChannelsFor(index)
                if (FormFactor.isTelevision(this@LiveHubActivity)) {
                    moveFocusToChannels()
                }
            },
        )
        // Zone and index are set before showPreview, because showPreview only plays while the zone
        // is ZONE_CHANNELS and the EPG and preview checks read liveChannelIndex.
        channelAdapter = ChannelListAdapter(
            theme = theme,
            onFocused = { index ->
                focusZone = ZONE_CHANNELS
                liveChannelIndex = index
                categoryAdapter.clearFocusVisual()
                showPreview(channelAdapter.getItem(index))
            },
            onClick = { index ->
                val channel = channelAdapter.getItem(index) ?: return@ChannelListAdapter
                if (FormFactor.isPhone(this@LiveHubActivity)) {
                    // On phones the first tap previews, a second tap on the same channel opens it.
                    if (phonePreviewChannelId == channel.id) {
                        playChannelFullscreen(channel)
                    } else {
                        phonePreviewChannelId = channel.id
                        liveChannelIndex = index
                        focusZone = ZONE_CHANNELS
                        categoryAdapter.clearFocusVisual()
                        channelAdapter.setSelected(index)
                        showPreview(channel, immediate = true)
                    }
                } else {
                    playChannelFullscreen(channel)
                }
            },
            onLongClick = { index ->
                liveChannelIndex = index
                toggleFavoriteCurrent()
            },
        )

        listCategories.layoutManager = LinearLayoutManager(this)
        listCategories.adapter = categoryAdapter
        listChannels.layoutManager = LinearLayoutManager(this)
        listChannels.adapter = channelAdapter
        styleFavoriteButton()
        btnFavorite.setOnClickListener { toggleFavoriteCurrent() }
        // Focusing the button marks the favorite zone so a later D-pad Left returns to channels.
        btnFavorite.setOnFocusChangeListener { _, hasFocus ->
            paintFavoriteButton(hasFocus)
            if (hasFocus) {
                focusZone = ZONE_FAVORITE
            }
        }
        // Runs last because its result touches both adapters and the focus listeners set up above.
        loadCategories()
    }

    /**
     * Immersive mode is applied again each time the window regains focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            FormFactor.applyImmersivePhone(this)
        }
    }

    /**
     * Only key-down presses are routed. Each branch checks both focusZone and the view that
     * actually has focus, so a stale zone or a focus change missed by the listeners still moves
     * correctly. Right goes categories to channels to favorite; Left goes back the same way. Any
     * other key, and Right on the favorite button, falls through to the default handling.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event)
        }
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (focusZone == ZONE_CATEGORIES || isInCategories(currentFocus)) {
                    moveFocusToChannels()
                    return true
                }
                if (focusZone == ZONE_CHANNELS || isInChannels(currentFocus)) {
                    moveFocusToFavorite()
                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (focusZone == ZONE_FAVORITE || currentFocus == btnFavorite) {
                    moveFocusToChannels()
                    return true
                }
                if (focusZone == ZONE_CHANNELS || isInChannels(currentFocus)) {
                    moveFocusToCategories()
                    return true
                }
                // Left in the categories is consumed so focus can't leave the list toward the back
                // button.
                if (focusZone == ZONE_CATEGORIES || isInCategories(currentFocus)) {
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Only pauses; the media item and previewStreamId stay, so onResume can restart the same
     * stream without a new URL lookup.
     */
    override fun onPause() {
        previewPlayer?.playWhenReady = false
        super.onPause()
    }

    /**
     * Resumes the preview only if the user was in the channel list when the activity paused.
     */
    override fun onResume() {
        super.onResume()
        if (focusZone == ZONE_CHANNELS) {
            channelAdapter.getItem(liveChannelIndex)?.let { showPreview(it) }
        }
    }

    override fun onDestroy() {
        releasePreviewPlayer()
        super.onDestroy()
    }

    /**
     * Walks up the ancestors, starting at the view itself when it is a ViewGroup. A row text
     * inside a row layout inside listCategories returns true; a null view returns false.
     */
    private fun isInCategories(view: View?): Boolean {
        var node: ViewParent? = view as? ViewParent ?: view?.parent
        while (node != null) {
            if (node === listCategories) return true
            node = node.parent
        }
        return false
    }

    private fun isInChannels(view: View?): Boolean {
        var node: ViewParent? = view as? ViewParent ?: view?.parent
        while (node != null) {
            if (node === listChannels) return true
            node = node.parent
        }
        return false
    }

    /**
     * The label is refreshed before focusing so it matches the current channel.
     */
    private fun moveFocusToFavorite() {
        focusZone = ZONE_FAVORITE
        channelAdapter.clearFocusVisual()
        refreshFavoriteLabel()
        btnFavorite.requestFocus()
    }

    /**
     * Background comes from FocusDrawables, scaled by the display density; text color and label
     * are then set for the current focus state.
     */
    private fun styleFavoriteButton() {
        val density = resources.displayMetrics.density
        btnFavorite.background = FocusDrawables.panelRow(theme, density, 10f)
        paintFavoriteButton(btnFavorite.isFocused)
        refreshFavoriteLabel()
    }

    private fun paintFavoriteButton(focused: Boolean) {
        val color = if (focused) theme.panelTextActive() else theme.panelTextIdle()
        btnFavorite.setTextColor(color)
    }

    /**
     * Falls back to "Favoritar" when the adapter isn't built yet or no channel is at
     * liveChannelIndex.
     */
    private fun refreshFavoriteLabel() {
        if (!::channelAdapter.isInitialized) {
            btnFavorite.text = "Favoritar"
            return
        }
        val channel = channelAdapter.getItem(liveChannelIndex) ?: channels.getOrNull(liveChannelIndex)
        btnFavorite.text = when {
            channel == null -> "Favoritar"
            watchlist.isLiveFavorite(channel.id) -> "Remover fav."
            else -> "Favoritar"
        }
    }

    private fun moveFocusToChannels() {
        // With no rows yet, the move is deferred. applyChannels or loadChannelsFor completes it
        // once channels are in place, or applyChannels drops it when the category has none.
        if (channelAdapter.itemCount == 0) {
            // Focus moves once the channels of the selected category have been applied.
            pendingFocusChannels = true
            loadChannelsFor(categoryAdapter.selectedIndex())
            return
        }
        pendingFocusChannels = false
        focusZone = ZONE_CHANNELS
        categoryAdapter.clearFocusVisual()
        // Keeps an old index within the current rows: index 12 with 5 rows gives 4. itemCount is
        // at least 1 here, so the range is valid.
        val index = liveChannelIndex.coerceIn(0, channelAdapter.itemCount - 1)
        requestChildFocus(listChannels, index)
    }

    /**
     * Clearing pendingFocusChannels keeps a channel load that finishes later from pulling focus
     * back; the preview stops because the zone is no longer channels.
     */
    private fun moveFocusToCategories() {
        pendingFocusChannels = false
        focusZone = ZONE_CATEGORIES
        channelAdapter.clearFocusVisual()
        categoryAdapter.setShowCurrentMarker(false)
        stopPreviewPlayback()
        requestChildFocus(listCategories, categoryAdapter.selectedIndex())
    }

    /**
     * Negative positions are ignored. Posting waits for any pending layout, so rows just submitted
     * can be found.
     */
    private fun requestChildFocus(list: RecyclerView, position: Int) {
        if (position < 0) return
        list.post {
            val holder = list.findViewHolderForAdapterPosition(position)
            when {
                holder != null -> holder.itemView.requestFocus()
                else -> {
                    // Row not laid out yet: scroll to it and retry on the next frame.
                    list.scrollToPosition(position)
                    list.post {
                        list.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus()
                    }
                }
            }
        }
    }

    /**
     * stopScroll cancels a running fling that would move the list after the jump, and the offset
     * call puts row 0 flush at the top.
     */
    private fun resetChannelListToTop() {
        liveChannelIndex = 0
        listChannels.stopScroll()
        listChannels.scrollToPosition(0)
        (listChannels.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
    }

    /**
     * Uses cached categories when ContentCache has them; otherwise fetches on the IO dispatcher
     * and caches the result. Any failure shows the exception message in the status line.
     */
    private fun loadCategories() {
        lifecycleScope.launch {
            try {
                txtStatus.text = "Carregando categorias..."
                val rows = ContentCache.liveCategories() ?: run {
                    withContext(Dispatchers.IO) { PanelApi().liveCategories(session) }
                        .also { ContentCache.putLiveCategories(it) }
                }
                categories.clear()
                categories.addAll(rows)
                // Blank names are shown as "Categoria <id>" so no row is empty.
                categoryAdapter.submit(rows.map { it.name.ifBlank { "Categoria ${it.id}" } })
                txtStatus.text = when {
                    // An empty list gets the expired-access message only when session.expiresAt is
                    // past, as judged by PanelApi.
                    rows.isEmpty() && PanelApi().isExpiryPast(session.expiresAt) -> "Lista vencida. Renove seu acesso."
                    rows.isEmpty() -> "Nenhuma categoria encontrada"
                    else -> "${rows.size} categorias"
                }
                // The first category is loaded and highlighted. On TV the first row also takes
                // focus, which runs its onFocused callback.
                if (rows.isNotEmpty()) {
                    loadChannelsFor(0)
                    focusZone = ZONE_CATEGORIES
                    if (FormFactor.isTelevision(this@LiveHubActivity)) {
                        requestChildFocus(listCategories, 0)
                    } else {
                        categoryAdapter.setSelected(0)
                    }
                }
            } catch (error: Exception) {
                txtStatus.text = error.message ?: "Falha ao carregar Live"
            }
        }
    }

    /**
     * An index outside categories is a no-op. Re-selecting the category already shown, with rows
     * present, skips the reload and only completes a pending focus move. Otherwise the header,
     * phone preview, scroll and preview are reset before a cache hit is applied at once or a fetch
     * is started.
     */
    private fun loadChannelsFor(index: Int) {
        val category = categories.getOrNull(index) ?: return
        if (category.id == selectedCategoryId && channels.isNotEmpty()) {
            if (pendingFocusChannels) moveFocusToChannels()
            return
        }
        selectedCategoryId = category.id
        categoryAdapter.setSelected(index)
        txtChannelsHeader.text = category.name.ifBlank { "Canais" }
        phonePreviewChannelId = ""
        resetChannelListToTop()
        stopPreviewPlayback()
        val cached = ContentCache.channels(category.id)
        if (cached != null) {
            applyChannels(cached, resetScroll = true)
            return
        }
        // The last category's rows go, so they don't pass for this one's while it loads or after
        // it fails.
        channels.clear()
        channelAdapter.submit(emptyList())
        // Only one channel fetch runs at a time; a newer category cancels the previous one.
        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            try {
                txtStatus.text = "Carregando canais..."
                val rows = withContext(Dispatchers.IO) { PanelApi().liveStreams(session, category.id) }
                // Cached even if the user has moved on, so coming back to this category needs no
                // request.
                ContentCache.putChannels(category.id, rows)
                // Ignore results for a category the user has already left.
                if (selectedCategoryId == category.id) {
                    applyChannels(rows, resetScroll = true)
                }
            } catch (error: Exception) {
                // A load cancelled for a newer category leaves that one's status alone.
                if (error is CancellationException) throw error
                txtStatus.text = error.message ?: "Falha ao carregar canais"
            }
        }
    }

    /**
     * With resetScroll the list jumps to the top after the adapter lays out. Otherwise the index
     * is clamped to the new rows: 7 with 3 rows gives 2, and with no rows the range is 0..0.
     */
    private fun applyChannels(rows: List<LiveChannel>, resetScroll: Boolean = false) {
        channels.clear()
        channels.addAll(rows)
        channelAdapter.submit(rows)
        txtStatus.text = "${rows.size} canais"
        refreshFavoriteLabel()
        if (resetScroll) {
            liveChannelIndex = 0
            listChannels.post { resetChannelListToTop() }
        } else {
            liveChannelIndex = liveChannelIndex.coerceIn(0, (rows.size - 1).coerceAtLeast(0))
        }
        if (rows.isNotEmpty()) {
            // Name and logo are shown whatever the zone; only playback waits for the channel zone.
            val focus = rows[liveChannelIndex.coerceIn(0, rows.lastIndex)]
            txtPreviewName.text = focus.name
            showLogoPlaceholder(focus)
            if (focusZone == ZONE_CHANNELS) {
                showPreview(focus)
            }
        } else {
            // A category with no channels clears the pane and drops a pending focus move, so focus
            // stays in the categories.
            showPreview(null)
            pendingFocusChannels = false
        }
        if (pendingFocusChannels) moveFocusToChannels()
    }

    /**
     * Each call cancels the previous debounced start first, so only the last channel reached
     * starts a stream. Outside the channel zone only name, cached EPG and logo are shown. A phone
     * tap passes immediate to skip the 450 ms wait.
     */
    private fun showPreview(channel: LiveChannel?, immediate: Boolean = false) {
        previewJob?.cancel()
        if (channel == null) {
            stopPreviewPlayback()
            txtPreviewName.text = "Nenhum canal"
            clearEpgTexts()
            imgPreview.setImageDrawable(null)
            imgPreview.isVisible = true
            return
        }
        txtPreviewName.text = channel.name
        bindCachedEpg(channel.id)
        showLogoPlaceholder(channel)
        refreshFavoriteLabel()
        if (focusZone != ZONE_CHANNELS) {
            stopPreviewPlayback()
            return
        }
        // Debounce so fast scrolling through the list doesn't start a stream per row.
        val delayMs = if (immediate) 0L else PREVIEW_DEBOUNCE_MS
        previewJob = lifecycleScope.launch {
            delay(delayMs)
            // loadEpgFor starts its own coroutine, so the EPG request doesn't hold up stream
            // resolution.
            loadEpgFor(channel)
            startPreviewPlayback(channel)
        }
    }

    private fun clearEpgTexts() {
        txtPreviewEpgNow.text = ""
        txtPreviewEpgNext.text = ""
    }

    /**
     * Asks ContentCache for EPG with EPG_CACHE_MS as the age limit; with nothing returned,
     * ellipses show until loadEpgFor answers.
     */
    private fun bindCachedEpg(streamId: String) {
        val cached = ContentCache.epg(streamId, EPG_CACHE_MS)
        when {
            cached != null -> bindEpg(cached)
            else -> {
                txtPreviewEpgNow.text = "Agora: …"
                txtPreviewEpgNext.text = "Depois: …"
            }
        }
    }

    /**
     * A blank title shows a dash instead of an empty line.
     */
    private fun bindEpg(epg: ShortEpg) {
        txtPreviewEpgNow.text = when {
            epg.nowTitle.isNotBlank() -> "Agora: ${epg.nowTitle}"
            else -> "Agora: —"
        }
        txtPreviewEpgNext.text = when {
            epg.nextTitle.isNotBlank() -> "Depois: ${epg.nextTitle}"
            else -> "Depois: —"
        }
    }

    /**
     * A cached EPG is bound with no request. During a cooldown dashes are shown and no request is
     * made. Otherwise the fetch runs outside previewJob, so results are kept and shown only if the
     * channel is still the current one when they arrive.
     */
    internal fun loadEpgFor(channel: LiveChannel) {
        val now = System.currentTimeMillis()
        ContentCache.epg(channel.id, EPG_CACHE_MS)?.let {
            bindEpg(it)
            return
        }
        if (now < epgCooldownUntilMs) {
            txtPreviewEpgNow.text = "Agora: —"
            txtPreviewEpgNext.text = "Depois: —"
            return
        }
        lifecycleScope.launch {
            try {
                val fresh = withContext(Dispatchers.IO) { PanelApi().fetchShortEpg(session, channel.id, channel.epgChannelId) }
                if (!isActive) return@launch
                if (channelAdapter.getItem(liveChannelIndex)?.id != channel.id) return@launch
                ContentCache.putEpg(channel.id, fresh)
                bindEpg(fresh)
            } catch (error: Exception) {
                val message = error.message.orEmpty()
                // Back off from EPG requests while the panel is rate limiting.
                if (message.contains("429") || message.contains("HTTP 429")) {
                    epgCooldownUntilMs = System.currentTimeMillis() + EPG_COOLDOWN_MS
                }
                // Dashes replace the ellipses only if the failed channel is still current.
                if (channelAdapter.getItem(liveChannelIndex)?.id == channel.id) {
                    txtPreviewEpgNow.text = "Agora: —"
                    txtPreviewEpgNext.text = "Depois: —"
                }
            }
        }
    }

    /**
     * Does nothing when the player view is already showing this channel, so the logo can't cover
     * live video. A blank logo clears the image.
     */
    private fun showLogoPlaceholder(channel: LiveChannel) {
        if (previewPlayerView.isVisible && previewStreamId == channel.id) return
        imgPreview.isVisible = true
        if (channel.logo.isNotBlank()) {
            imgPreview.load(channel.logo) { crossfade(true) }
        } else {
            imgPreview.setImageDrawable(null)
        }
    }

    /**
     * Builds the player once and reuses it. Cross-protocol redirects let a stream URL switch
     * between http and https. The preview is muted and set to play as soon as it is prepared.
     */
    private fun ensurePreviewPlayer(): ExoPlayer {
        previewPlayer?.let { return it }
        val httpFactory = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
        val source = DefaultMediaSourceFactory(DefaultDataSource.Factory(this, httpFactory))
        val player = ExoPlayer.Builder(this).setMediaSourceFactory(source).build()
        player.volume = 0f
        player.playWhenReady = true
        player.repeatMode = Player.REPEAT_MODE_OFF
        previewPlayerView.player = player
        previewPlayer = player
        return player
    }

    /**
     * The same channel with a live player just resumes. Otherwise the URL is resolved on the IO
     * dispatcher, and the result is dropped if the scope was cancelled, the user left the channel
     * zone, or the current channel changed meanwhile. Any failure shows the unavailable text over
     * the logo.
     */
    internal fun startPreviewPlayback(channel: LiveChannel) {
        if (previewStreamId == channel.id && previewPlayer != null) {
            previewPlayer?.playWhenReady = true
            previewPlayerView.isVisible = true
            imgPreview.isVisible = false
            txtPreviewLoading.isVisible = false
            return
        }
        txtPreviewLoading.isVisible = true
        lifecycleScope.launch {
            try {
                val url = withContext(Dispatchers.IO) { PanelApi().resolvePlayUrl(session, "live", channel.id, "ts") }
                if (!isActive || focusZone != ZONE_CHANNELS) return@launch
                if (channelAdapter.getItem(liveChannelIndex)?.id != channel.id) return@launch
                val player = ensurePreviewPlayer()
                // The previous stream is stopped before the new item is set.
                player.stop()
                player.setMediaItem(MediaItem.fromUri(url))
                player.prepare()
                player.playWhenReady = true
                // Recorded only after prepare, so a failed or dropped attempt never counts as
                // loaded.
                previewStreamId = channel.id
                previewPlayerView.isVisible = true
                imgPreview.isVisible = false
                txtPreviewLoading.isVisible = false
            } catch (_: Exception) {
                txtPreviewLoading.text = "Previa indisponivel"
                txtPreviewLoading.isVisible = true
                previewPlayerView.isVisible = false
                imgPreview.isVisible = true
            }
        }
    }

    /**
     * Keeps the player instance but empties it, and restores the default loading text for the next
     * start. EPG lines are kept in the channel zone, where the next showPreview sets them again.
     */
    private fun stopPreviewPlayback() {
        previewJob?.cancel()
        previewJob = null
        previewStreamId = ""
        txtPreviewLoading.isVisible = false
        txtPreviewLoading.text = "Carregando previa..."
        previewPlayerView.isVisible = false
        imgPreview.isVisible = true
        previewPlayer?.playWhenReady = false
        previewPlayer?.stop()
        previewPlayer?.clearMediaItems()
        if (focusZone != ZONE_CHANNELS) clearEpgTexts()
    }

    /**
     * The view is detached before release, and the field is nulled so ensurePreviewPlayer builds a
     * new player next time.
     */
    private fun releasePreviewPlayer() {
        stopPreviewPlayback()
        previewPlayerView.player = null
        previewPlayer?.release()
        previewPlayer = null
    }

    /**
     * Uses the channel at liveChannelIndex, from the adapter or else the channels list; a blank id
     * can't be stored, so it is refused with a toast.
     */
    private fun toggleFavoriteCurrent() {
        val channel = channelAdapter.getItem(liveChannelIndex)
            ?: channels.getOrNull(liveChannelIndex)
            ?: return
        if (channel.id.isBlank()) {
            Toast.makeText(this, "Canal sem ID para favoritar", Toast.LENGTH_SHORT).show()
            return
        }
        // toggleLive's result chooses the toast: true shows the added message, false the removed
        // one.
        val nowAdded = watchlist.toggleLive(channel)
        refreshFavoriteLabel()
        Toast.makeText(
            this,
            if (nowAdded) "Canal adicionado aos favoritos" else "Canal removido dos favoritos",
            Toast.LENGTH_SHORT,
        ).show()
    }

    /**
     * The preview player is released before PlayerActivity starts, so two streams don't play at
     * once.
     */
    private fun playChannelFullscreen(channel: LiveChannel?) {
        if (channel == null) return
        releasePreviewPlayer()
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra("stream_id", channel.id)
                .putExtra("title", channel.name)
                .putExtra("kind", "live"),
        )
    }

    companion object {
        private const val ZONE_CATEGORIES = "categories"
        private const val ZONE_CHANNELS = "channels"
        private const val ZONE_FAVORITE = "favorite"
        /**
         * 15 min × 60 s × 1000 ms = 900000 ms.
         */
        private const val EPG_CACHE_MS = 15 * 60 * 1000L
        /**
         * 90 s × 1000 ms = 90000 ms.
         */
        private const val EPG_COOLDOWN_MS = 90 * 1000L
        /**
         * Delay between a channel gaining focus and its preview starting.
         */
        private const val PREVIEW_DEBOUNCE_MS = 450L
    }
}
