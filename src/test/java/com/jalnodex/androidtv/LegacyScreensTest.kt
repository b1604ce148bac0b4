/*
 * Builds each older entry screen on its own, with no login, and checks that it finishes at once
 * and starts the hub that now serves it.
 */
package com.jalnodex.androidtv

import android.app.Activity
import com.jalnodex.androidtv.AppRun.next
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The legacy entry screens open their hub and finish. */
@RunWith(RobolectricTestRunner::class)
class LegacyScreensTest {
    @Test
    fun legacyScreensOpenTheirHub() {
        // Two old screens lead to each hub: one for categories and one for the list, for live,
        // movies and series.
        mapOf(
            CategoriesActivity::class.java to LiveHubActivity::class.java,
            ChannelsActivity::class.java to LiveHubActivity::class.java,
            MovieCategoriesActivity::class.java to MovieHubActivity::class.java,
            MoviesActivity::class.java to MovieHubActivity::class.java,
            SeriesCategoriesActivity::class.java to SeriesHubActivity::class.java,
            SeriesListActivity::class.java to SeriesHubActivity::class.java,
        ).forEach { (legacy: Class<out Activity>, hub) ->
            val screen = Robolectric.buildActivity(legacy).setup().get()
            // The class name is the failure message, so a failing check names the screen that
            // stayed open.
            assertTrue(legacy.simpleName, screen.isFinishing)
            next(screen, hub)
        }
    }
}
