/*
 * Logs in through AppRun and drives the real screens under Robolectric, comparing what the
 * favourites hub, the continue hub and PlayerActivity show with WatchlistStore and with the
 * heartbeats AppRun.standIn records. Favourites are written straight into the store, but
 * continue-watching progress comes from the player: playAndStop starts PlayerActivity at a resume
 * point, waits for the player to reach it and stops the screen, and the hub then reads what was
 * saved. A screen opened by a click is checked through the next started intent, not by launching
 * it. The player test ends by logging out and in as the bridge provider "ponte" to compare how the
 * play URL is built in each login mode.
 */
package com.jalnodex.androidtv

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.jalnodex.androidtv.AppRun.idle
import com.jalnodex.androidtv.AppRun.login
import com.jalnodex.androidtv.AppRun.next
import com.jalnodex.androidtv.AppRun.open
import com.jalnodex.androidtv.AppRun.openFromHome
import com.jalnodex.androidtv.AppRun.row
import com.jalnodex.androidtv.AppRun.text
import com.jalnodex.androidtv.AppRun.waitFor
import com.jalnodex.androidtv.AppRun.watchlist
import com.jalnodex.androidtv.data.LiveChannel
import com.jalnodex.androidtv.data.SessionStore
import com.jalnodex.androidtv.data.WatchlistStore
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 22 to 24: favourites, continue watching and the player, after a real login. */
@RunWith(RobolectricTestRunner::class)
class WatchlistJobsTest {
    /** Plays from [seconds] into the item (the player seeks there once ready), then leaves the screen. */
    private fun playAndStop(intent: Intent, seconds: Long): PlayerActivity {
        // resume_ms is in milliseconds, so 600 s becomes 600000; setup() takes the activity
        // through create, start and resume.
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, intent.putExtra("resume_ms", seconds * 1000)).setup()
        val view = controller.get().findViewById<PlayerView>(R.id.playerView)
        // The wait ends only once the player has reached the resume point, so the stop below saves
        // at least that position.
        waitFor { (view.player?.currentPosition ?: 0L) >= seconds * 1000 }
        // Pausing and stopping the screen saves the progress that the hubs read later.
        controller.pause().stop()
        return controller.get()
    }

    /** Each tab lists what was saved; open plays or opens the detail; a long press removes. */
    @Test
    fun favoritesHubTabs() {
        // Favourites go straight into this login's WatchlistStore, not through the screens.
        val home = login("demo", "ana", "ana123")
        watchlist(home).toggleLive(LiveChannel("1001", "Jornal 24h", "10"))
        watchlist(home).toggleMovie("2101", "Cartas ao Mar")
        watchlist(home).toggleSeries("3101", "Familia Risada")
        val hub: FavoritesHubActivity = openFromHome(home, R.id.cardFavorites)
        // The status counts the live, movie and series favourites together.
        assertEquals("3 itens salvos", text(hub, R.id.txtStatus))
        // Tab 0 lists the live channel, and clicking it starts PlayerActivity with kind "live"
        // instead of a detail screen.
        row(hub.findViewById(R.id.listRows), 0).performClick()
        assertEquals("live", next(hub, PlayerActivity::class.java).getStringExtra("kind"))

        // Tab 1 shows movies in the poster grid, with their count in the header.
        row(hub.findViewById(R.id.listTabs), 1).performClick()
        assertEquals("Filmes · 1 itens", text(hub, R.id.txtContentHeader))
        val grid = hub.findViewById<RecyclerView>(R.id.gridPosters)
        row(grid, 0).performClick()
        assertEquals("2101", next(hub, MovieDetailActivity::class.java).getStringExtra("stream_id"))
        // A long press removes the movie, and the header count drops to 0 straight away.
        row(grid, 0).performLongClick()
        assertEquals("Filmes · 0 itens", text(hub, R.id.txtContentHeader))

        // Tab 2 shows series in the same grid, and its first poster opens SeriesDetailActivity
        // with the series_id.
        row(hub.findViewById(R.id.listTabs), 2).performClick()
        row(grid, 0).performClick()
        assertEquals("3101", next(hub, SeriesDetailActivity::class.java).getStringExtra("series_id"))
    }

    /** The continue hub lists movies with their progress label and episodes in progress, and resumes them. */
    @Test
    fun continueHubResumes() {
        val home = login("demo", "ana", "ana123")
        val movie = Intent(home, PlayerActivity::class.java).putExtra("stream_id", "2001").putExtra("title", "Fuga na Estrada")
            .putExtra("kind", "movie").putExtra("ext", "mp4")
        // The movie is played to 600 s and stopped, which leaves it in progress; the episode below
        // is handled the same way.
        playAndStop(movie, 600)
        val episode = Intent(home, PlayerActivity::class.java).putExtra("stream_id", "900102").putExtra("kind", "series")
            .putExtra("episode_title", "Pistas no Porto").putExtra("series_id", "3001").putExtra("series_name", "Sombras da Cidade")
            .putExtra("season", "1").putExtra("episode_num", "2").putExtra("ext", "mp4")
        playAndStop(episode, 600)

        val hub: ContinueHubActivity = openFromHome(home, R.id.cardContinue)
        // The movie and the episode count together as 2.
        assertEquals("2 em andamento", text(hub, R.id.txtStatus))
        val poster = row(hub.findViewById(R.id.gridPosters), 0)
        val label = poster.findViewById<TextView>(R.id.txtProgress).text.toString()
        // The poster shows the same text progressLabel gives, in the layout "Xh MMm restantes ·
        // N%".
        assertEquals(watchlist(home).progressLabel(WatchlistStore.TYPE_MOVIE, "2001"), label)
        assertTrue(label, Regex("""\dh \d\dm restantes · \d+%""").matches(label))
        poster.performClick()
        val resume = next(hub, PlayerActivity::class.java)
        // The resume point passed on is the stored seconds times 1000, which is at least the 600 s
        // played.
        assertEquals(watchlist(home).movieResumeSeconds("2001") * 1000L, resume.getLongExtra("resume_ms", 0))
        assertTrue(resume.getLongExtra("resume_ms", 0) >= 600_000L)

        // Tab 1 holds episodes; the meta line comes from the season "1", episode "2" and episode
        // title sent with the played intent.
        row(hub.findViewById(R.id.listTabs), 1).performClick()
        val episodeRow = row(hub.findViewById(R.id.listRows), 0)
        assertEquals("T1 · E2 · Pistas no Porto", episodeRow.findViewById<TextView>(R.id.txtMeta).text.toString())
        episodeRow.performClick()
        val episodeResume = next(hub, PlayerActivity::class.java)
        // The episode resumes under its own stream_id, from its saved position.
        assertEquals("900102", episodeResume.getStringExtra("stream_id"))
        assertTrue(episodeResume.getLongExtra("resume_ms", 0) >= 600_000L)
    }

    /** The player plays the URL resolved for the kind, sends heartbeats, and saves progress on stop. */
    @Test
    fun playerResolvesUrlHeartbeatsAndSavesProgress() {
        val home = login("demo", "ana", "ana123")
        val standIn = AppRun.standIn!!
        // Heartbeats already recorded are counted first, so only new ones are checked.
        val before = standIn.heartbeats.size
        val controller = Robolectric.buildActivity(PlayerActivity::class.java,
            Intent(home, PlayerActivity::class.java).putExtra("stream_id", "2101").putExtra("title", "Cartas ao Mar")
                .putExtra("kind", "movie").putExtra("ext", "mp4").putExtra("resume_ms", 600_000L)).setup()
        val player = controller.get().findViewById<PlayerView>(R.id.playerView)
        waitFor { player.player?.currentMediaItem != null }
        val token = SessionStore(home).token
        // For this login the URL carries the panel session token, as /media/movie/{token}/2101.mp4
        // on standIn.base.
        assertEquals("${standIn.base}/media/movie/$token/2101.mp4", player.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        waitFor { standIn.heartbeats.size > before }
        assertEquals("Cartas ao Mar", standIn.heartbeats.last().getString("content_title"))
        // Twenty seconds of main-looper time must bring another heartbeat, so heartbeats keep
        // coming while the item plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        waitFor { standIn.heartbeats.size > before + 1 }
        waitFor { player.player!!.currentPosition >= 600_000L }
        // Stopping saves the position, which is at least the 600 s the playback resumed from.
        controller.pause().stop()
        assertTrue(watchlist(home).movieResumeSeconds("2101") >= 600)
        // Back on the screen, the player and the heartbeat start again where the video stopped.
        val stopped = player.player
        val beats = standIn.heartbeats.size
        // After restart and resume, the new player must reach the old position and heartbeats must
        // start again.
        controller.restart().resume()
        waitFor { player.player !== stopped && player.player!!.currentPosition >= 600_000L }
        waitFor { standIn.heartbeats.size > beats }
        controller.pause().stop()
        // Left before its URL resolves, the screen starts no player behind it.
        val early = Robolectric.buildActivity(PlayerActivity::class.java,
            Intent(home, PlayerActivity::class.java).putExtra("stream_id", "2001").putExtra("kind", "movie")).create().start().resume().pause().stop()
        // Even after a second of idle time, the view has no player.
        idle(1_000)
        assertNull(early.get().findViewById<PlayerView>(R.id.playerView).player)

        // Logging out first lets the next login switch to the bridge provider "ponte".
        home.findViewById<android.view.View>(R.id.btnLogout).performClick()
        val bridgeHome = login("ponte", "bruno", "bruno123")
        val episode = Robolectric.buildActivity(PlayerActivity::class.java,
            Intent(bridgeHome, PlayerActivity::class.java).putExtra("stream_id", "900101").putExtra("kind", "series").putExtra("ext", "mp4")).setup()
        val episodeView = episode.get().findViewById<PlayerView>(R.id.playerView)
        waitFor { episodeView.player?.currentMediaItem != null }
        // In bridge mode the URL is the provider's own /series/{user}/{pass}/{id}.{ext} path,
        // built from the login's username and password with no panel token.
        assertEquals("${standIn.base}/series/bruno/bruno123/900101.mp4", episodeView.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
    }
}
