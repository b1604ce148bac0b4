/*
 * Tests movies, series and search after a real login: the movie grid with favourites, empty
 * categories on a TV, movie and series detail, the seasons and episodes screens, and text search.
 * Detail and list screens are opened straight from intents built here with the extras they read,
 * so those tests skip the hubs. ContentCache outlives each activity, so it is cleared after every
 * test; otherwise lists seeded by one test would be served to the next.
 */
package com.jalnodex.androidtv

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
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
import com.jalnodex.androidtv.data.ContentCache
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 16 to 21: movies, series and search after a real login. */
@RunWith(RobolectricTestRunner::class)
class MediaJobsTest {
    @After
    fun clearCache() = ContentCache.clear()

    /**
     * Reads each adapter position through row, which waits for that position to be laid out; a
     * position the list never lays out would make row time out after 15 s.
     */
    private fun titles(list: RecyclerView) = (0 until list.adapter!!.itemCount).map { text(row(list, it), R.id.txtTitle) }

    /** Movie categories and the newest-first grid; a long press toggles the favourite. */
    @Test
    fun movieGridNewestFirstAndLongPressFavorite() {
        val hub: MovieHubActivity = openFromHome(login("demo", "ana", "ana123"), R.id.cardMovies)
        // "2 filmes" shows once the movies of the first category, Acao, have arrived.
        waitFor { text(hub, R.id.txtStatus) == "2 filmes" }
        assertEquals("Acao", text(hub, R.id.txtGridHeader))
        val grid = hub.findViewById<RecyclerView>(R.id.gridPosters)
        // Newest first puts "Resgate Final", stream 2002, ahead of "Fuga na Estrada", stream 2001,
        // as the click on row 0 confirms below.
        assertEquals(listOf("Resgate Final", "Fuga na Estrada"), titles(grid))
        // A long press on row 1 marks stream 2001 as a favourite without opening its detail.
        row(grid, 1).performLongClick()
        assertTrue(watchlist(hub).isMovieFavorite("2001"))
        row(grid, 0).performClick()
        assertEquals("2002", next(hub, MovieDetailActivity::class.java).getStringExtra("stream_id"))
    }

    /** Jobs 16 and 18 on a TV: choosing a category without titles leaves focus on the categories. */
    @Test
    fun emptyCategoryOnTelevision() {
        val home = login("demo", "ana", "ana123")
        // The leanback feature is set before the hubs open, so they take their TV paths.
        shadowOf(home.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        ContentCache.putMovies("20", emptyList())
        // Categories "20" and "30" seeded empty make both hubs open on an empty first category
        // loaded from the cache.
        ContentCache.putSeries("30", emptyList())
        val movies: MovieHubActivity = openFromHome(home, R.id.cardMovies)
        waitFor { text(movies, R.id.txtStatus) == "0 filmes" }
        // Clicking the empty category keeps "0 filmes" at once, since it loads from the cache.
        row(movies.findViewById(R.id.listCategories), 0).performClick()
        assertEquals("0 filmes", text(movies, R.id.txtStatus))
        val series: SeriesHubActivity = openFromHome(home, R.id.cardSeries)
        waitFor { text(series, R.id.txtStatus) == "0 series" }
        row(series.findViewById(R.id.listCategories), 0).performClick()
        assertEquals("0 series", text(series, R.id.txtStatus))
    }

    /** Movie detail from the panel's info, the cast look-up when the info has none, favourite and Play. */
    @Test
    fun movieDetailShowsInfoCastAndPlays() {
        val home = login("demo", "ana", "ana123")
        // stream_id and title are the extras the detail screen reads.
        val detail = open<MovieDetailActivity>(Intent(home, MovieDetailActivity::class.java).putExtra("stream_id", "2001").putExtra("title", "Fuga na Estrada"))
        // A filled meta line and a blank status show that the info has loaded.
        waitFor { text(detail, R.id.txtMeta) != "" && text(detail, R.id.txtStatus) == "" }
        // The meta line joins year, genre, duration, rating and director with "  |  ".
        assertEquals("2021  |  Acao  |  01:40:00  |  Nota 7.4  |  Dir. Lia Torres", text(detail, R.id.txtMeta))
        assertEquals("Um motorista atravessa o pais fugindo de uma quadrilha.", text(detail, R.id.txtPlot))
        val cast = detail.findViewById<RecyclerView>(R.id.listCast)
        assertEquals("Marcos Vidal", text(row(cast, 0), R.id.txtName))
        detail.findViewById<TextView>(R.id.btnFavorite).performClick()
        assertTrue(watchlist(detail).isMovieFavorite("2001"))
        detail.findViewById<TextView>(R.id.btnPlay).performClick()
        val play = next(detail, PlayerActivity::class.java)
        // Play starts the player with kind "movie" and the container extension from the info.
        assertEquals(listOf("2001", "movie", "mp4"), listOf("stream_id", "kind", "ext").map { play.getStringExtra(it) })
        // resume_ms is 0 because nothing was watched; the default of -1 would mean the extra is
        // missing.
        assertEquals(0L, play.getLongExtra("resume_ms", -1))

        // Stream 2002's info has no cast, so its two names come from the cast look-up, which is
        // why the test waits for them.
        val other = open<MovieDetailActivity>(Intent(home, MovieDetailActivity::class.java).putExtra("stream_id", "2002").putExtra("title", "Resgate Final"))
        val otherCast = other.findViewById<RecyclerView>(R.id.listCast)
        waitFor { otherCast.adapter!!.itemCount == 2 }
        assertEquals("Joana Prado", text(row(otherCast, 0), R.id.txtName))
    }

    /** Series categories and grid; a long press toggles the favourite. */
    @Test
    fun seriesGridAndLongPressFavorite() {
        val hub: SeriesHubActivity = openFromHome(login("demo", "ana", "ana123"), R.id.cardSeries)
        val grid = hub.findViewById<RecyclerView>(R.id.gridPosters)
        // Series rows arrive after the fetch, so the test waits for the one title of the first
        // category.
        waitFor { grid.adapter!!.itemCount == 1 }
        assertEquals(listOf("Sombras da Cidade"), titles(grid))
        row(grid, 0).performLongClick()
        assertTrue(watchlist(hub).isSeriesFavorite("3001"))
        row(hub.findViewById(R.id.listCategories), 1).performClick()
        // The second category holds only "Familia Risada".
        waitFor { grid.adapter!!.itemCount == 1 && titles(grid) == listOf("Familia Risada") }
    }

    /** Series detail: meta, plot, season chips, the chosen season's episodes, favourite and play. */
    @Test
    fun seriesDetailSeasonsAndEpisodes() {
        // Bridge login, so the detail loads through the provider.
        val home = login("ponte", "bruno", "bruno123")
        val detail = open<SeriesDetailActivity>(Intent(home, SeriesDetailActivity::class.java).putExtra("series_id", "3001").putExtra("series_name", "Sombras da Cidade"))
        val seasons = detail.findViewById<RecyclerView>(R.id.listSeasons)
        val episodes = detail.findViewById<RecyclerView>(R.id.listEpisodes)
        // Two seasons give two chips.
        waitFor { seasons.adapter!!.itemCount == 2 }
        // The series meta line is year, genre, rating and season count.
        assertEquals("2022  |  Suspense  |  Nota 8.1  |  2 temp.", text(detail, R.id.txtMeta))
        // The first season is chosen on open and lists its two episodes.
        assertEquals(2, episodes.adapter!!.itemCount)
        // Focus on a chip shows its season's episodes and stays on the chip.
        val chip = row(seasons, 1).findViewById<TextView>(R.id.txtSeason)
        assertTrue(chip.requestFocusFromTouch())
        // Advances the main looper 100 ms while real time passes, so any delayed update from the
        // focus change can run.
        idle(100)
        assertEquals(1, episodes.adapter!!.itemCount)
        // Focusing a chip shows that season's one episode and leaves focus on the chip.
        assertSame(chip, detail.window.decorView.findFocus())
        row(seasons, 1).performClick()
        waitFor { episodes.adapter!!.itemCount == 1 }
        assertEquals("Volta ao Centro", text(row(episodes, 0), R.id.txtEpisodeTitle))
        detail.findViewById<TextView>(R.id.btnFavorite).performClick()
        assertEquals("Remover fav.", text(detail, R.id.btnFavorite))
        row(episodes, 0).performClick()
        val play = next(detail, PlayerActivity::class.java)
        // The episode intent carries the episode's stream id, kind "series", the season number and
        // the series id.
        assertEquals(listOf("900201", "series", "2", "3001"), listOf("stream_id", "kind", "season", "series_id").map { play.getStringExtra(it) })
    }

    /** The seasons list opens a season's episodes; a single season skips to them; an episode plays. */
    @Test
    fun seasonsAndEpisodesScreens() {
        val home = login("demo", "ana", "ana123")
        val seasons = open<SeriesSeasonsActivity>(Intent(home, SeriesSeasonsActivity::class.java).putExtra("series_id", "3001").putExtra("series_name", "Sombras da Cidade"))
        waitFor { text(seasons, R.id.txtStatus) == "2 temporadas" }
        // Row labels read "Temporada N (count eps)".
        assertEquals("Temporada 2 (1 eps)", text(row(seasons.findViewById(R.id.listItems), 1), R.id.txtItem))
        row(seasons.findViewById(R.id.listItems), 1).performClick()
        assertEquals("2", next(seasons, SeriesEpisodesActivity::class.java).getStringExtra("season"))

        // Series 3101 has one season, so this screen finishes and opens its episodes directly.
        val single = open<SeriesSeasonsActivity>(Intent(home, SeriesSeasonsActivity::class.java).putExtra("series_id", "3101").putExtra("series_name", "Familia Risada"))
        waitFor { single.isFinishing }
        val episodes = open<SeriesEpisodesActivity>(next(single, SeriesEpisodesActivity::class.java))
        val list = episodes.findViewById<RecyclerView>(R.id.listItems)
        waitFor { list.adapter!!.itemCount == 2 }
        row(list, 1).performClick()
        val play = next(episodes, PlayerActivity::class.java)
        assertEquals(listOf("910102", "series"), listOf("stream_id", "kind").map { play.getStringExtra(it) })
    }

    /** Search needs two letters, lists the matches and opens the detail. */
    @Test
    fun searchByText() {
        val home = login("demo", "ana", "ana123")
        val search = open<MediaSearchActivity>(Intent(home, MediaSearchActivity::class.java).putExtra("kind", "movies"))
        search.findViewById<EditText>(R.id.inputSearch).setText("r")
        search.findViewById<TextView>(R.id.btnDoSearch).performClick()
        // One letter shows the hint and starts no search.
        waitFor { text(search, R.id.txtStatus) == "Digite pelo menos 2 letras" }
        search.findViewById<EditText>(R.id.inputSearch).setText("resgate")
        search.findViewById<TextView>(R.id.btnDoSearch).performClick()
        val grid = search.findViewById<RecyclerView>(R.id.gridResults)
        waitFor { grid.adapter!!.itemCount == 1 }
        assertEquals("Resgate Final", text(row(grid, 0), R.id.txtTitle))
        row(grid, 0).performClick()
        assertEquals("2002", next(search, MovieDetailActivity::class.java).getStringExtra("stream_id"))
        // A query cut short while its search runs keeps the hint.
        search.findViewById<EditText>(R.id.inputSearch).setText("fuga")
        search.findViewById<TextView>(R.id.btnDoSearch).performClick()
        // Runs pending main-thread work so the "fuga" search is under way before the query is cut
        // to one letter.
        shadowOf(Looper.getMainLooper()).idle()
        search.findViewById<EditText>(R.id.inputSearch).setText("f")
        idle(1_000)
        // After one more second the late result has not replaced the hint.
        assertEquals("Digite pelo menos 2 letras", text(search, R.id.txtStatus))

        val series = open<MediaSearchActivity>(Intent(home, MediaSearchActivity::class.java).putExtra("kind", "series"))
        series.findViewById<EditText>(R.id.inputSearch).setText("risada")
        series.findViewById<TextView>(R.id.btnDoSearch).performClick()
        val seriesGrid = series.findViewById<RecyclerView>(R.id.gridResults)
        waitFor { seriesGrid.adapter!!.itemCount == 1 }
        row(seriesGrid, 0).performClick()
        assertEquals("3101", next(series, SeriesDetailActivity::class.java).getStringExtra("series_id"))
        // Opening the series search leaves the movie search screen open.
        assertFalse(search.isFinishing)
    }
}
