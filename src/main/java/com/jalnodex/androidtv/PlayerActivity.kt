/*
 * Plays one live channel, movie or series episode full screen with ExoPlayer. onCreate reads the
 * intent extras, starts playback and starts a heartbeat loop that reports the player state every
 * 20 seconds. Playback first resolves a play URL on the IO dispatcher, then hands it to a lazily
 * built player. That player's listener seeks to the resume point once and, for live streams,
 * retries with the other extension after an error. onStop saves movie or episode progress,
 * remembers the stop position and releases the player. onRestart rebuilds the player through the
 * same path.
 */
package com.jalnodex.androidtv

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.jalnodex.androidtv.data.ContinueEpisode
import com.jalnodex.androidtv.data.PanelApi
import com.jalnodex.androidtv.data.SessionStore
import com.jalnodex.androidtv.data.WatchlistStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlayerActivity : AppCompatActivity() {

    private lateinit var session: SessionStore
    private lateinit var watchlist: WatchlistStore
    private var streamId: String = ""
    private var title: String = ""
    /**
     * The kind decides whether the controller is shown, whether the live extension fallback
     * applies and whether progress is saved. Anything other than movie or series is treated like
     * live in those checks.
     */
    private var kind: String = KIND_LIVE
    private var ext: String = ""
    private var cover: String = ""
    /**
     * Seek target in milliseconds, applied on the first STATE_READY. onStop overwrites it with the
     * stop position so a restart continues from there.
     */
    private var resumeMs: Long = 0L
    private var seriesId: String = ""
    private var seriesName: String = ""
    private var seriesCover: String = ""
    private var season: String = ""
    private var episodeNum: String = ""
    private var episodeTitle: String = ""
    /**
     * Null until the first play URL resolves, and again after onStop releases it.
     */
    private var player: ExoPlayer? = null
    private var heartbeatJob: Job? = null
    private var playbackJob: Job? = null

    /** Extensão usada para tocar; ao vivo alterna entre ts e m3u8 se a reprodução falhar. */
    private var currentPlayExt: String = ""
    /**
     * Allows a single ts/m3u8 switch. onStop does not reset it, so after a restart no second
     * switch happens.
     */
    private var liveFallbackTried = false
    /**
     * Keeps later READY transitions, such as after rebuffering, from seeking back to resumeMs.
     */
    private var didSeekResume = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        FormFactor.applyProfileOrientation(this)
        enterImmersiveFullscreen()
        setContentView(R.layout.activity_player)

        session = SessionStore(applicationContext)
        watchlist = WatchlistStore(applicationContext, session)
        // The channel_id and channel_name extras serve as alternates when stream_id or title are
        // missing.
        streamId = intent.getStringExtra(EXTRA_STREAM_ID)
            ?: intent.getStringExtra(EXTRA_CHANNEL_ID)
            ?: ""
        title = intent.getStringExtra(EXTRA_TITLE)
            ?: intent.getStringExtra(EXTRA_CHANNEL_NAME)
            ?: ""
        kind = intent.getStringExtra(EXTRA_KIND) ?: KIND_LIVE
        ext = intent.getStringExtra(EXTRA_EXT) ?: ""
        cover = intent.getStringExtra(EXTRA_COVER) ?: ""
        resumeMs = intent.getLongExtra(EXTRA_RESUME_MS, 0L)
        seriesId = intent.getStringExtra(EXTRA_SERIES_ID) ?: ""
        seriesName = intent.getStringExtra(EXTRA_SERIES_NAME) ?: ""
        seriesCover = (intent.getStringExtra(EXTRA_SERIES_COVER) ?: "").ifBlank { cover }
        season = intent.getStringExtra(EXTRA_SEASON) ?: ""
        episodeNum = intent.getStringExtra(EXTRA_EPISODE_NUM) ?: ""
        episodeTitle = (intent.getStringExtra(EXTRA_EPISODE_TITLE) ?: "").ifBlank { title }

        val playerView = findViewById<PlayerView>(R.id.playerView)
        val txtChannel = findViewById<TextView>(R.id.txtChannel)
        val txtError = findViewById<TextView>(R.id.txtError)
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        // Sem overlays por cima do vídeo.
        txtChannel.visibility = View.GONE
        txtError.visibility = View.GONE

        // The episode enters the continue list as soon as the screen opens, before any progress
        // exists.
        if (kind == KIND_SERIES && streamId.isNotBlank()) {
            watchlist.addEpisodeToContinue(currentEpisodeSnapshot())
        }

        // A live stream with no extension starts as "ts". Movies and series keep the given
        // extension, even when it is blank.
        val defaultLiveExt = when {
            kind == KIND_LIVE -> ext.ifBlank { "ts" }
            else -> ext
        }
        currentPlayExt = defaultLiveExt

        startPlayback(playerView, txtError)
        startHeartbeatLoop()
    }

    private fun startHeartbeatLoop() {
        heartbeatJob?.cancel()
        // The first heartbeat goes out immediately, then every 20 seconds. The loop runs until
        // onStop cancels it or the lifecycle scope ends.
        heartbeatJob = lifecycleScope.launch {
            while (isActive) {
                sendHeartbeatNow()
                delay(20_000)
            }
        }
    }

    private fun sendHeartbeatNow() {
        val token = session.token
        // Without a session token nothing is reported.
        if (token.isBlank()) return
        val p = player
        // Player values are read here on the main thread, where the player was built. Only plain
        // values cross into the IO coroutine.
        val position = p?.currentPosition?.coerceAtLeast(0L) ?: 0L
        // Ao vivo (sem duração conhecida) = 0.
        val dur = p?.duration ?: 0L
        val duration: Long = when {
            dur <= 0L || dur == C.TIME_UNSET -> 0L
            else -> dur
        }
        // "Em reprodução" = tocando ou com playWhenReady ativo.
        val isPlaying = p?.isPlaying == true || p?.playWhenReady == true
        val contentTitle = when (kind) {
            KIND_SERIES -> episodeTitle.ifBlank { title }
            else -> title
        }
        // With no title at all, the kind itself is sent, for example "movie".
        val displayTitle = contentTitle.ifBlank { kind }
        val deviceType = if (FormFactor.isPhone(this)) "mobile" else "tv"
        lifecycleScope.launch(Dispatchers.IO) {
            // Network or API failures are swallowed, so a missed heartbeat never stops playback.
            // The next tick simply tries again.
            runCatching {
                PanelApi().sendHeartbeat(
                    token = token,
                    contentType = kind,
                    contentTitle = displayTitle,
                    contentLogo = cover, // capa (poster)
                    positionMs = position,
                    durationMs = duration,
                    isPlaying = isPlaying,
                    appScreen = "player",
                    deviceType = deviceType,
                    appVersion = "1.0.6",
                )
            }
        }
    }

    private fun startPlayback(playerView: PlayerView, txtError: TextView) {
        // The job is kept so onStop can cancel a URL lookup that has not finished yet.
        playbackJob = lifecycleScope.launch {
            try {
                val url = withContext(Dispatchers.IO) {
                    PanelApi().resolvePlayUrl(session, kind, streamId, currentPlayExt)
                }
                // An existing player is reused. After onStop the field is null, so a fresh player
                // with its listener is built.
                val exo = player ?: buildPlayer().also { player = it }
                playerView.player = exo
                // Controller só para VOD (filmes/séries); ao vivo fica sem.
                playerView.useController = kind == KIND_MOVIE || kind == KIND_SERIES
                exo.setMediaItem(MediaItem.fromUri(url))
                exo.playWhenReady = true
                exo.prepare()
            } catch (e: Exception) {
                // Cancellation from onStop is rethrown rather than shown as a stream error.
                if (e is CancellationException) throw e
                txtError.visibility = View.VISIBLE
                txtError.text = e.message ?: "Falha ao abrir stream"
            }
        }
    }

    private fun buildPlayer(): ExoPlayer {
        // Lets redirects switch between http and https, which the default HTTP data source
        // otherwise refuses.
        val httpFactory = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
        val mediaSourceFactory = DefaultMediaSourceFactory(DefaultDataSource.Factory(this, httpFactory))
        val exo = ExoPlayer.Builder(this).setMediaSourceFactory(mediaSourceFactory).build()
        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Example: resumeMs = 90000 makes the player seek to 1:30 when it first becomes
                // ready. A resumeMs of 0 never seeks.
                if (!didSeekResume && resumeMs > 0 && state == Player.STATE_READY) {
                    didSeekResume = true
                    exo.seekTo(resumeMs)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                val txtError = findViewById<TextView>(R.id.txtError)
                val playerView = findViewById<PlayerView>(R.id.playerView)
                // If the live fallback takes over, the error text stays hidden while the other
                // extension is tried.
                if (tryLiveExtFallback(playerView, txtError)) return
                txtError.visibility = View.VISIBLE
                txtError.text = error.message ?: "Erro de reproducao"
            }
        })
        return exo
    }

    private fun tryLiveExtFallback(playerView: PlayerView, txtError: TextView): Boolean {
        // Only live streams get a fallback, and only once.
        if (kind != KIND_LIVE || liveFallbackTried) return false
        liveFallbackTried = true
        // Example: "ts" becomes "m3u8" and "m3u8" becomes "ts". Any other value, such as "mp4",
        // goes to "m3u8".
        val next = when (currentPlayExt.lowercase()) {
            "ts" -> "m3u8"
            "m3u8" -> "ts"
            else -> "m3u8"
        }
        if (next == currentPlayExt.lowercase()) return false
        currentPlayExt = next
        txtError.visibility = View.GONE
        lifecycleScope.launch {
            try {
                val url = withContext(Dispatchers.IO) {
                    PanelApi().resolvePlayUrl(session, kind, streamId, currentPlayExt)
                }
                // If the player was released while the URL was resolving, the new URL is dropped.
                val exo = player ?: return@launch
                // Stopping first clears the failed media before the new item is prepared.
                exo.stop()
                exo.setMediaItem(MediaItem.fromUri(url))
                exo.prepare()
                exo.playWhenReady = true
                playerView.player = exo
            } catch (e: Exception) {
                txtError.visibility = View.VISIBLE
                txtError.text = e.message ?: "Erro de reproducao"
            }
        }
        return true
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) enterImmersiveFullscreen()
    }

    private fun enterImmersiveFullscreen() {
        // Lets the video draw behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Keeps the display awake while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
        // A swipe shows the bars only briefly. onWindowFocusChanged hides them again when focus
        // returns.
        insetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onStop() {
        heartbeatJob?.cancel()
        heartbeatJob = null
        // A play URL still resolving is dropped, so no player starts behind the stopped screen.
        playbackJob?.cancel()
        // Must run before release, because it reads position and duration from the player.
        saveProgressIfNeeded()
        // onRestart plays on from where a movie or episode stopped.
        val stoppedAt = player?.currentPosition ?: 0L
        if (kind != KIND_LIVE && stoppedAt > 0) {
            resumeMs = stoppedAt
            didSeekResume = false
        }
        player?.release()
        player = null
        super.onStop()
    }

    override fun onRestart() {
        super.onRestart()
        // Back from the background: onStop released the player and stopped playback and the
        // heartbeat.
        startPlayback(findViewById(R.id.playerView), findViewById(R.id.txtError))
        startHeartbeatLoop()
    }

    private fun saveProgressIfNeeded() {
        val exo = player ?: return
        if (kind == KIND_LIVE || streamId.isBlank()) return
        var position = exo.currentPosition
        val duration = exo.duration
        // Nothing is saved at position 0 or while the duration is unknown.
        if (position <= 0 || duration <= 0 || duration == C.TIME_UNSET) return
        // Clamping keeps the saved position from exceeding the duration, which would give more
        // than 100 percent progress.
        if (position > duration) position = duration
        // Whole seconds, truncated: 125400 ms gives 125 s.
        val posSec = position / 1000
        val durSec = duration / 1000
        when (kind) {
            KIND_MOVIE -> watchlist.saveMovieProgress(
                streamId, title, cover, ext.ifBlank { "mp4" }, posSec, durSec,
            )
            KIND_SERIES -> watchlist.saveEpisodeProgress(currentEpisodeSnapshot(), posSec, durSec)
        }
    }

    /**
     * The same snapshot is used both to add the episode to the continue list and to save its
     * progress. That way both calls describe the episode with the same id, names and extension.
     */
    private fun currentEpisodeSnapshot(): ContinueEpisode = ContinueEpisode(
        id = streamId,
        title = episodeTitle.ifBlank { title },
        season = season,
        episodeNum = episodeNum,
        seriesId = seriesId,
        seriesName = seriesName.ifBlank { title },
        seriesCover = seriesCover,
        containerExtension = ext.ifBlank { "mp4" },
    )

    /**
     * Intent extra keys shared with the screens that start this activity, plus the kind values
     * they pass.
     */
    companion object {
        const val EXTRA_CHANNEL_ID = "channel_id"
        const val EXTRA_CHANNEL_NAME = "channel_name"
        const val EXTRA_STREAM_ID = "stream_id"
        const val EXTRA_TITLE = "title"
        const val EXTRA_KIND = "kind"
        const val EXTRA_EXT = "ext"
        const val EXTRA_COVER = "cover"
        const val EXTRA_RESUME_MS = "resume_ms"
        const val EXTRA_SERIES_ID = "series_id"
        const val EXTRA_SERIES_NAME = "series_name"
        const val EXTRA_SERIES_COVER = "series_cover"
        const val EXTRA_SEASON = "season"
        const val EXTRA_EPISODE_NUM = "episode_num"
        const val EXTRA_EPISODE_TITLE = "episode_title"
        const val KIND_LIVE = "live"
        const val KIND_MOVIE = "movie"
        const val KIND_SERIES = "series"
    }
}
