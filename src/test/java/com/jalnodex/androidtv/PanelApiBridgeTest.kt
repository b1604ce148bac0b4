/*
 * Builds a bridge-mode SessionStore under Robolectric and calls PanelApi's search, info, cast,
 * season and short-EPG methods on it. Each call gets a fresh session from bridge(), so no call
 * depends on state left by an earlier one. The EPG check accepts either of two titles because
 * which programme is on air depends on the clock when the test runs.
 */
package com.jalnodex.androidtv

import com.jalnodex.androidtv.data.PanelApi
import com.jalnodex.androidtv.data.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** What PanelApi does itself in bridge mode: filter search rows, parse info, seasons, cast and EPG. */
@RunWith(RobolectricTestRunner::class)
class PanelApiBridgeTest {
    /** A bridge session without a panel token, as the provider alone answers it. */
    private fun bridge() = SessionStore(RuntimeEnvironment.getApplication()).apply {
        AppRun.standIn
        loginMode = "bridge"
        dnsBaseUrl = RuntimeEnvironment.getApplication().getString(R.string.panel_base)
        username = "bruno"
        password = "bruno123"
    }

    @Test
    fun searchFiltersProviderRows() {
        val api = PanelApi()
        // Search ignores case, so the upper-case "FUGA" still finds movie 2001.
        assertEquals(listOf("2001"), api.vodSearch(bridge(), "FUGA").map { it.id })
        // A one-letter query returns no rows at all, even though names contain that letter.
        assertTrue(api.vodSearch(bridge(), "f").isEmpty())
        assertEquals(listOf("3101"), api.seriesSearch(bridge(), "risada").map { it.id })
    }

    @Test
    fun infoCastSeasonsAndEpg() {
        val api = PanelApi()
        val movie = api.vodInfo(bridge(), "2001")
        assertEquals(listOf("Marcos Vidal" to "Rui", "Paula Reis" to "Dora"), movie.cast.map { it.name to it.character })
        assertEquals("2021", movie.year)
        val series = api.seriesInfo(bridge(), "3001")
        // Season numbers stay strings and seasons come in order: season "1" has two episodes and
        // season "2" has one.
        assertEquals(listOf("1" to 2, "2" to 1), series.seasons.map { it.number to it.episodes.size })
        assertEquals("mp4", series.seasons[0].episodes[0].containerExtension)
        val epg = api.fetchShortEpg(bridge(), "1101", "gol.br")
        assertTrue(epg.nowTitle in listOf("Mesa Redonda", "Gols da Rodada"))
        // The next title must be a different, non-blank programme, which shows the listing goes on
        // past the one on air.
        assertTrue(epg.nextTitle.isNotBlank() && epg.nextTitle != epg.nowTitle)
    }
}
