/*
 * Checks, one rule at a time, the small decisions the screens depend on, building each object
 * directly on the Robolectric application rather than through a screen. Only the update test needs
 * an activity, because AppUpdateGate.evaluate takes one. ContentCache is global, so its test
 * clears it before writing. The WatchlistStore test changes the session's username partway through
 * and reads again, which shows that stored lists follow the session as it is at call time.
 */
package com.jalnodex.androidtv

import android.graphics.Color
import com.jalnodex.androidtv.data.BrandTheme
import com.jalnodex.androidtv.data.ContentCache
import com.jalnodex.androidtv.data.ContinueEpisode
import com.jalnodex.androidtv.data.LiveChannel
import com.jalnodex.androidtv.data.PanelApi
import com.jalnodex.androidtv.data.SeriesDetail
import com.jalnodex.androidtv.data.SeriesEpisode
import com.jalnodex.androidtv.data.SeriesSeason
import com.jalnodex.androidtv.data.SessionStore
import com.jalnodex.androidtv.data.ShortEpg
import com.jalnodex.androidtv.data.VodMovieDetail
import com.jalnodex.androidtv.data.WatchlistStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the jobs rest on: expiry, provider accounts, colours, saved branding, updates, cache and watchlist. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * The application context is shared by every store and theme built in these tests.
     */
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun expiryParsing() {
        val api = PanelApi()
        // A blank value and "Unlimited" both mean the list does not expire.
        assertFalse(api.isExpiryPast(""))
        assertFalse(api.isExpiryPast("Unlimited"))
        // Three layouts are read: a date with a space and seconds, a date with "T" and no seconds,
        // and a date alone.
        assertTrue(api.isExpiryPast("2024-01-01 10:00:00"))
        assertTrue(api.isExpiryPast("2024-01-01T10:00"))
        assertTrue(api.isExpiryPast("2024-01-01"))
        assertFalse(api.isExpiryPast("2099-01-01 00:00:00"))
        // Text that is not a date counts as not expired.
        assertFalse(api.isExpiryPast("amanha"))
    }

    @Test
    fun providerUserInfoRules() {
        val api = PanelApi()
        // info() turns the pairs into a JSONObject, so each case lists only the fields it tests.
        fun info(vararg pairs: Pair<String, Any>) = api.evaluateUserInfo(JSONObject(mapOf(*pairs)))
        // A "Banned" status fails even though auth is 1.
        assertEquals("Lista vencida ou inativa. Renove seu acesso.", info("auth" to 1, "status" to "Banned").message)
        assertEquals("Usuario ou senha invalidos no provedor.", info("auth" to 0).message)
        // A past exp_date fails with its own message, and the raw date string is kept unchanged.
        val past = info("auth" to 1, "exp_date" to "2020-02-02 00:00:00")
        assertEquals(listOf(false, "Lista vencida. Renove seu acesso.", "2020-02-02 00:00:00"), listOf(past.ok, past.message, past.expiresAtRaw))
        // With no auth field, an "Active" status and a future expires_at pass, and expires_at is
        // read when exp_date is absent.
        val active = info("status" to "Active", "expires_at" to "2099-02-02 00:00:00")
        assertEquals(listOf(true, "2099-02-02 00:00:00"), listOf(active.ok, active.expiresAtRaw))
    }

    @Test
    fun panelColours() {
        // Eight hex digits are read as RRGGBBAA with alpha last, so "#150606CC" gives alpha 0xCC,
        // red 0x15, green 0x06 and blue 0x06.
        assertEquals(Color.argb(0xCC, 0x15, 0x06, 0x06), BrandTheme.parsePanelColor("#150606CC"))
        // Surrounding spaces are trimmed, and six digits give an opaque colour.
        assertEquals(Color.RED, BrandTheme.parsePanelColor(" #FF0000 "))
        assertEquals(Color.BLUE, BrandTheme.parsePanelColor("", Color.BLUE))
        // Blank input, or input too short to be a colour, falls back to the given default.
        assertEquals(Color.BLUE, BrandTheme.parsePanelColor("#12", Color.BLUE))
    }

    @Test
    fun savedBrandingKeepsOrResets() {
        val theme = BrandTheme(context)
        theme.saveFromConfig(JSONObject()
            .put("app_title", "Antigo").put("login_title_text", "Novo").put("logo_url", "http://x/logo.png")
            .put("home_card_idle_color", "#00FF00FF").put("startup_banner", "http://x/b.png")
            .put("force_update", "yes").put("test_button_enabled", 1))
        // login_title_text wins over app_title when both are present.
        assertEquals("Novo", theme.appTitle)
        // Both the string "yes" and the number 1 count as true for these flags.
        assertTrue(theme.forceUpdate && theme.testButtonEnabled)
        // In RRGGBBAA order, "#00FF00FF" is opaque green.
        assertEquals(Color.GREEN, theme.homeCardIdle())

        // A second save that carries only a blank logo_url shows which fields survive and which
        // reset.
        theme.saveFromConfig(JSONObject().put("logo_url", " "))
        // A blank logo_url keeps the logo saved before.
        assertEquals("http://x/logo.png", theme.logoUrl)
        // A missing home_card_idle_color goes back to the default "#150606CC", not to the green
        // saved earlier.
        assertEquals(BrandTheme.parsePanelColor("#150606CC"), theme.homeCardIdle())
        assertEquals("", theme.splashUrl)
        // Flags left out of the new config fall back to false.
        assertFalse(theme.forceUpdate || theme.testButtonEnabled)
    }

    @Test
    fun updateRequirementRules() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        val theme = BrandTheme(context)
        // Each case saves its config first, and saveFromConfig resets the fields a config leaves
        // out, so every case is judged only on its own keys.
        fun needs(config: JSONObject) = theme.saveFromConfig(config).let { AppUpdateGate.evaluate(activity, theme) }
        assertNull(needs(JSONObject()))
        // A newer latest_version alone requires nothing; it becomes required only together with
        // force_update.
        assertNull(needs(JSONObject().put("latest_version", "1.0.8")))
        assertNotNull(needs(JSONObject().put("latest_version", "1.0.8").put("force_update", true)))
        // min_version 1.0.6 needs no update while 1.0.7 does, so the installed version here is at
        // least 1.0.6 and below 1.0.7.
        assertNull(needs(JSONObject().put("min_version", "1.0.6")))
        assertEquals("1.0.7", needs(JSONObject().put("min_version", "1.0.7"))!!.targetVersion)
        // min_build 8 is required and reported back, so the installed build here is below 8.
        assertEquals(8, needs(JSONObject().put("min_build", 8))!!.minBuild)
        assertTrue(AppUpdateGate.compareVersions("1.0.6", "1.0.7") < 0)
        assertEquals(0, AppUpdateGate.compareVersions("1.0.6", "1.0.6"))
    }

    @Test
    fun cacheExpiryAndEviction() {
        // ContentCache is shared global state, so it is emptied before any entry is checked.
        ContentCache.clear()
        ContentCache.putEpg("1", ShortEpg("Agora", "Depois"))
        assertEquals("Agora", ContentCache.epg("1")!!.nowTitle)
        // With ttlMs = 0, even an entry written just now counts as expired.
        assertNull(ContentCache.epg("1", ttlMs = 0))
        // Saving an empty ShortEpg over the entry leaves epg("1") null rather than returning an
        // empty guide.
        ContentCache.putEpg("1", ShortEpg())
        assertNull(ContentCache.epg("1"))
        // This writes 41 channel lists, keys c0 to c40. c0, the first one written, is evicted and
        // c40 is kept, so the cache holds fewer than 41 lists.
        for (i in 0..40) ContentCache.putChannels("c$i", listOf(LiveChannel("$i", "Canal", "c$i")))
        assertNull(ContentCache.channels("c0"))
        assertNotNull(ContentCache.channels("c40"))
        ContentCache.putSeriesDetail(SeriesDetail("9", "S", seasons = listOf(SeriesSeason("1", listOf(SeriesEpisode("e", "E", "1"))))))
        // A detail with no seasons saved over one that has seasons leaves seriesDetail("9") null.
        ContentCache.putSeriesDetail(SeriesDetail("9", "S"))
        assertNull(ContentCache.seriesDetail("9"))
    }

    @Test
    fun watchlistTogglesAndProgress() {
        // Favourites and progress are stored for the provider and username this session holds.
        val session = SessionStore(context).apply { providerCode = "demo"; username = "ana" }
        val watchlist = WatchlistStore(context, session)
        // toggleMovie returns true when it adds the movie and false when the second call removes
        // it.
        assertTrue(watchlist.toggleMovie("7", "Filme"))
        assertFalse(watchlist.toggleMovie("7", "Filme"))
        // A blank id is not saved, and the call returns false.
        assertFalse(watchlist.toggleSeries("", "Sem id"))
        watchlist.toggleLive(LiveChannel("5", "Canal", "1"))
        // After the username on the same session changes, the live favourite saved under "ana" is
        // no longer listed.
        session.username = "outro"
        assertTrue(watchlist.getLiveFavorites().isEmpty())

        // 3240 of 7560 s leaves 4320 s, shown as 1h 12m. 3240/7560 is 42.86%, shown as 42, so the
        // percentage is cut down rather than rounded.
        watchlist.saveMovieProgress("7", "Filme", "", "mp4", 3240, 7560)
        assertEquals("1h 12m restantes · 42%", watchlist.progressLabel(WatchlistStore.TYPE_MOVIE, "7"))
        assertEquals(3240L, watchlist.movieResumeSeconds("7"))
        // 25 s of 1000 resumes at 0, and so does 960 s of 1000 (96%), so only positions between
        // the two ends give a resume point.
        watchlist.saveMovieProgress("8", "Curto", "", "mp4", 25, 1000)
        assertEquals(0L, watchlist.movieResumeSeconds("8"))
        watchlist.saveMovieProgress("9", "Quase", "", "mp4", 960, 1000)
        assertEquals(0L, watchlist.movieResumeSeconds("9"))
        watchlist.saveMovieProgress("10", "Nada", "", "mp4", 0, 1000)
        // "9" and "8" are still listed even though they resume at 0, while "10", saved at 0 s, is
        // left out; the most recently saved comes first.
        assertEquals(listOf("9", "8", "7"), watchlist.getContinueMovies().map { it.id })
        // This adds eleven distinct episode ids, then "25" again, which moves it to the front.
        for (i in 20..30) watchlist.addEpisodeToContinue(ContinueEpisode("$i", "Ep"))
        watchlist.addEpisodeToContinue(ContinueEpisode("25", "Ep"))
        val episodes = watchlist.getContinueEpisodes().map { it.id }
        // The list stops at CONTINUE_MAX entries.
        assertEquals(WatchlistStore.CONTINUE_MAX, episodes.size)
        assertEquals("25", episodes.first())
    }

    @Test
    fun metaLines() {
        // Season 2 and episode 5 become "T2 · E5" ahead of the title.
        assertEquals("T2 · E5 · Pilot", ContinueEpisode("1", "Pilot", "2", "5").metaLine())
        // With no title and no numbers, the line falls back to "Episodio".
        assertEquals("Episodio", ContinueEpisode("1", "").metaLine())
        // Year, genre and the rating prefixed with "Nota" are joined by a bar with two spaces on
        // each side; with none of them set, the line is empty.
        assertEquals("2020  |  Drama  |  Nota 7.5", VodMovieDetail("1", "F", year = "2020", genre = "Drama", rating = "7.5").metaLine())
        assertEquals("", VodMovieDetail("1", "F").metaLine())
    }
}
