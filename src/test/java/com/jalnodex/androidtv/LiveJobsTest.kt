/*
 * Tests the live hub after a real login: categories and their channels, the TV focus path, empty
 * and expired lists, the muted preview with EPG, full-screen play with its m3u8 retry, and the
 * favourite toggle. The liveHub helper logs in with the user's name plus "123" and waits for "2
 * canais", which the first category gives for both providers used here. ContentCache is a
 * process-wide object, so tests seed it to make a category load from the cache, and it is cleared
 * after each test.
 */
package com.jalnodex.androidtv

import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.jalnodex.androidtv.AppRun.login
import com.jalnodex.androidtv.AppRun.next
import com.jalnodex.androidtv.AppRun.open
import com.jalnodex.androidtv.AppRun.openFromHome
import com.jalnodex.androidtv.AppRun.row
import com.jalnodex.androidtv.AppRun.text
import com.jalnodex.androidtv.AppRun.waitFor
import com.jalnodex.androidtv.AppRun.watchlist
import com.jalnodex.androidtv.data.ContentCache
import com.jalnodex.androidtv.data.SessionStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 12 to 15: Live TV after a real login. */
@RunWith(RobolectricTestRunner::class)
class LiveJobsTest {
    /**
     * Without this, a channel list cached by one test would be served to the next one instead of
     * the panel's list.
     */
    @After
    fun clearCache() = ContentCache.clear()

    private fun liveHub(provider: String, user: String): LiveHubActivity {
        val hub: LiveHubActivity = openFromHome(login(provider, user, "${user}123"), R.id.cardLive)
        waitFor { text(hub, R.id.txtStatus) == "2 canais" }
        return hub
    }

    /**
     * row waits for the view holder to exist, so the name is read only after the list has laid out
     * that position.
     */
    private fun channelName(hub: LiveHubActivity, position: Int) =
        row(hub.findViewById(R.id.listChannels), position).findViewById<TextView>(R.id.txtName).text.toString()

    /** Categories, then the channels of the chosen category, kept in the cache. */
    @Test
    fun categoriesThenChannels() {
        val hub = liveHub("demo", "ana")
        // The panel gives three categories; the first is chosen on open, so its name heads the
        // channel list.
        assertEquals(3, hub.findViewById<RecyclerView>(R.id.listCategories).adapter!!.itemCount)
        assertEquals("Noticias", text(hub, R.id.txtChannelsHeader))
        assertEquals("Jornal 24h", channelName(hub, 0))
        // Position 2 is the third category, Infantil.
        row(hub.findViewById(R.id.listCategories), 2).performClick()
        waitFor { text(hub, R.id.txtChannelsHeader) == "Infantil" && text(hub, R.id.txtStatus) == "1 canais" }
        assertEquals("Desenhos Mix", channelName(hub, 0))
        // Id "12" is Infantil, and its one fetched channel was stored in the cache.
        assertEquals(1, ContentCache.channels("12")!!.size)
    }

    /** On a TV, a category still loading shows none of the last one's channels; an empty one leaves focus where it is. */
    @Test
    fun televisionCategories() {
        val home = login("demo", "ana", "ana123")
        // Turning on the leanback feature before the hub opens makes the hub take its TV paths.
        shadowOf(home.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        // Category "11" seeded empty loads from the cache with zero channels and no fetch.
        ContentCache.putChannels("11", emptyList())
        val hub: LiveHubActivity = openFromHome(home, R.id.cardLive)
        waitFor { text(hub, R.id.txtStatus) == "2 canais" }
        val categories = hub.findViewById<RecyclerView>(R.id.listCategories)
        val channels = hub.findViewById<RecyclerView>(R.id.listChannels)
        val infantil = row(categories, 2)
        // Focus goes on the row first, so the click happens the way a remote-control user's would.
        assertTrue(infantil.requestFocusFromTouch())
        infantil.performClick()
        val shown = channels.adapter as ChannelListAdapter
        // This runs right after the click, before the fetch returns: no channel of the previous
        // category "10" may still be listed.
        assertTrue((0 until shown.itemCount).none { shown.getItem(it)!!.categoryId == "10" })
        waitFor { text(hub, R.id.txtStatus) == "1 canais" }
        assertEquals("Desenhos Mix", channelName(hub, 0))
        // The empty cached category updates the count at once, with nothing to wait for.
        row(categories, 1).performClick()
        assertEquals("0 canais", text(hub, R.id.txtStatus))
    }

    /** A list without categories says so, and says it has expired once the expiry has passed. */
    @Test
    fun emptyAndExpiredMessages() {
        val home = login("vazio", "eva", "eva123")
        val hub: LiveHubActivity = openFromHome(home, R.id.cardLive)
        waitFor { text(hub, R.id.txtStatus) == "Nenhuma categoria encontrada" }
        // The list expires while the app is open.
        SessionStore(home).expiresAt = "2025-01-01 00:00:00"
        // A new hub reads the changed expiry from SessionStore and shows the expired message in
        // place of the empty one.
        val again: LiveHubActivity = openFromHome(home, R.id.cardLive)
        waitFor { text(again, R.id.txtStatus) == "Lista vencida. Renove seu acesso." }
    }

    /** A tap previews the channel: the provider's URL goes to the muted preview player, with EPG now and next. */
    @Test
    fun previewResolvesUrlAndEpg() {
        // In bridge mode ("ponte"), stream URLs are built on the provider's DNS stored in the
        // session.
        val hub = liveHub("ponte", "bruno")
        // One tap on a channel previews it; the player screen is not opened.
        row(hub.findViewById(R.id.listChannels), 0).performClick()
        val preview = hub.findViewById<PlayerView>(R.id.previewPlayerView)
        waitFor { preview.player?.currentMediaItem != null }
        val dns = SessionStore(hub).dnsBaseUrl
        // The URL shape is dns/live/user/password/streamId.ts.
        assertEquals("$dns/live/bruno/bruno123/1001.ts", preview.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals(0f, preview.player!!.volume)
        // "Agora: …" is the placeholder shown while the EPG loads.
        waitFor { text(hub, R.id.txtPreviewEpgNow) != "Agora: …" }
        val titles = listOf("Primeira Edicao", "Giro de Noticias", "Entrevista da Hora")
        val now = text(hub, R.id.txtPreviewEpgNow).removePrefix("Agora: ")
        val next = text(hub, R.id.txtPreviewEpgNext).removePrefix("Depois: ")
        assertTrue(now, now in titles)
        // The current programme depends on the clock, so any of the three titles is accepted, and
        // the next one wraps around: for now at index 2, next is (2+1)%3 = 0, "Primeira Edicao".
        assertEquals(titles[(titles.indexOf(now) + 1) % titles.size], next)
    }

    /** A second tap plays the channel full screen; a stream that fails is retried once as m3u8. */
    @Test
    fun playFullScreenRetriesAsM3u8() {
        val hub = liveHub("ponte", "bruno")
        val first = row(hub.findViewById(R.id.listChannels), 0)
        first.performClick()
        // Two clicks on the same row: the first previews and the second opens the full-screen
        // player.
        first.performClick()
        val intent = next(hub, PlayerActivity::class.java)
        assertEquals(listOf("1001", "live"), listOf(intent.getStringExtra("stream_id"), intent.getStringExtra("kind")))
        val player = open<PlayerActivity>(intent)
        val view = player.findViewById<PlayerView>(R.id.playerView)
        waitFor { view.player?.currentMediaItem != null }
        assertTrue(view.player!!.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/1001.ts"))

        // Arena Sports is off the air at the provider.
        row(hub.findViewById(R.id.listCategories), 1).performClick()
        // The second channel of the second category is the one the provider does not serve.
        waitFor { channelName(hub, 1) == "Arena Sports" }
        val offline = row(hub.findViewById(R.id.listChannels), 1)
        offline.performClick()
        offline.performClick()
        val failing = open<PlayerActivity>(next(hub, PlayerActivity::class.java))
        val error = failing.findViewById<TextView>(R.id.txtError)
        // Once the error text shows, the current item is the m3u8 URL, so the .ts stream was
        // replaced by the retry.
        waitFor { error.visibility == View.VISIBLE }
        val retried = failing.findViewById<PlayerView>(R.id.playerView).player!!.currentMediaItem!!.localConfiguration!!.uri
        assertTrue(retried.toString(), retried.toString().endsWith("/1102.m3u8"))
    }

    /** Favoritar / Remover fav. toggles the channel in the watchlist. */
    @Test
    fun favoriteToggle() {
        val hub = liveHub("demo", "ana")
        // Selecting row 1 points the favourite button at "Economia Agora".
        row(hub.findViewById(R.id.listChannels), 1).performClick()
        val button = hub.findViewById<TextView>(R.id.btnFavorite)
        button.performClick()
        assertEquals("Remover fav.", button.text.toString())
        // A new WatchlistStore reads the same stored data, so it sees what the hub wrote.
        val watchlist = watchlist(hub)
        assertEquals("Economia Agora", watchlist.getLiveFavorites().single().name)
        button.performClick()
        assertEquals("Favoritar", button.text.toString())
        assertTrue(watchlist.getLiveFavorites().isEmpty())
    }
}
