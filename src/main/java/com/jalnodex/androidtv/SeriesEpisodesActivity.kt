/*
 * Lists the episodes of one season of a series, using the id, name and season taken from the
 * intent extras. A coroutine fetches the seasons through `PanelApi` on the IO dispatcher. It picks
 * the requested season or falls back to the first one, then fills `episodes` and submits matching
 * labels to the list adapter. Tapping a row uses its index into `episodes` to open
 * `PlayerActivity`. That means the labels and `episodes` must stay in the same order.
 */
package com.jalnodex.androidtv

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.jalnodex.androidtv.data.BrandTheme
import com.jalnodex.androidtv.data.PanelApi
import com.jalnodex.androidtv.data.SeriesEpisode
import com.jalnodex.androidtv.data.SessionStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SeriesEpisodesActivity : AppCompatActivity() {
    private lateinit var session: SessionStore
    private val episodes = ArrayList<SeriesEpisode>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FormFactor.applyProfileOrientation(this)
        session = SessionStore(applicationContext)
        val theme = BrandTheme(applicationContext)
        setContentView(R.layout.activity_list)

        // A missing extra becomes an empty string rather than null.
        val seriesId = intent.getStringExtra(EXTRA_SERIES_ID).orEmpty()
        val seriesName = intent.getStringExtra(EXTRA_SERIES_NAME).orEmpty()
        // This is a `var` because it is replaced by the season actually loaded. The click handler
        // reads it at tap time.
        var season = intent.getStringExtra(EXTRA_SEASON).orEmpty()
        val title = findViewById<TextView>(R.id.txtTitle)
        val subtitle = findViewById<TextView>(R.id.txtSubtitle)
        val status = findViewById<TextView>(R.id.txtStatus)
        val list = findViewById<RecyclerView>(R.id.listItems)
        val back = findViewById<MaterialButton>(R.id.btnSecondary)
        title.text = seriesName.ifBlank { "Episodios" }
        // Shows the requested season. This text is not updated if a different season is loaded.
        subtitle.text = "Temporada $season"
        status.text = "Carregando episodios..."
        back.text = "Voltar"
        back.setOnClickListener { finish() }

        // The index is treated as a position in `episodes`, which is filled in the same order as
        // the submitted labels.
        val adapter = SimpleTextAdapter(theme) { index ->
            val episode = episodes[index]
            startActivity(
                Intent(this, PlayerActivity::class.java)
                    .putExtra("stream_id", episode.id)
                    .putExtra("title", "T$season E${index + 1} — ${episode.title}")
                    .putExtra("kind", "series")
                    .putExtra("ext", episode.containerExtension)
            )
        }
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        lifecycleScope.launch {
            try {
                // The network call runs on the IO dispatcher. Its result comes back to the main
                // thread for the UI updates.
                val seasons = withContext(Dispatchers.IO) { PanelApi().seriesSeasons(session, seriesId) }
                // If seasons "1" and "2" exist and "3" was requested, season "1" is used. An empty
                // result gives null, which leaves no episodes and shows "0 episodios".
                val currentSeason = seasons.firstOrNull { it.number == season } ?: seasons.firstOrNull()
                // The player's title names the season listed.
                currentSeason?.let { season = it.number }
                // The list is cleared first so a reload does not append duplicates.
                episodes.clear()
                currentSeason?.let { episodes.addAll(it.episodes) }
                adapter.submit(
                    episodes.mapIndexed { index, episode ->
                        "T${currentSeason?.number ?: season} E${index + 1} — ${episode.title}"
                    }
                )
                status.text = "${episodes.size} episodios"
            } catch (error: Exception) {
                // Any exception shows its message in the status line, or a generic failure text if
                // it has none.
                status.text = error.message ?: "Falha ao carregar episodios"
            }
        }
    }

    /**
     * Intent extra keys that callers must use when starting this screen.
     */
    companion object {
        const val EXTRA_SERIES_ID = "series_id"
        const val EXTRA_SERIES_NAME = "series_name"
        const val EXTRA_SEASON = "season"
    }
}
