/*
 * Shows the seasons of one series, named by intent extras, as a list and opens
 * SeriesEpisodesActivity for the chosen season with the same series extras plus its number.
 * Seasons load off the main thread inside a lifecycle coroutine. The result is kept in the shared
 * seasons list, which the adapter's click callback reads by row index. An empty result shows a
 * message, and a single season skips the list entirely.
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
import com.jalnodex.androidtv.data.SeriesSeason
import com.jalnodex.androidtv.data.SessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SeriesSeasonsActivity : AppCompatActivity() {

    private lateinit var session: SessionStore
    /**
     * Row i in the adapter is seasons[i], because labels are submitted in the same order the list
     * is filled.
     */
    private val seasons = mutableListOf<SeriesSeason>()

    companion object {
        const val EXTRA_SERIES_ID = "series_id"
        const val EXTRA_SERIES_NAME = "series_name"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FormFactor.applyProfileOrientation(this)
        session = SessionStore(applicationContext)
        val theme = BrandTheme(applicationContext)
        setContentView(R.layout.activity_list)

        // A missing extra becomes an empty ID, which is still sent to the API as is.
        val seriesId = intent.getStringExtra(EXTRA_SERIES_ID) ?: ""
        val seriesName = intent.getStringExtra(EXTRA_SERIES_NAME) ?: ""
        val txtTitle = findViewById<TextView>(R.id.txtTitle)
        val txtSubtitle = findViewById<TextView>(R.id.txtSubtitle)
        val txtStatus = findViewById<TextView>(R.id.txtStatus)
        val listItems = findViewById<RecyclerView>(R.id.listItems)
        val btnSecondary = findViewById<MaterialButton>(R.id.btnSecondary)
        txtTitle.text = if (seriesName.isBlank()) "Serie" else seriesName
        txtSubtitle.text = "Temporadas"

        btnSecondary.text = "Voltar"
        // Resolves the season from the row index the adapter reports, so seasons and the submitted
        // labels must stay in step.
        val adapter = SimpleTextAdapter(theme) { index ->
            openSeason(seriesId, seriesName, seasons[index].number)
        }
        listItems.layoutManager = LinearLayoutManager(this)
        listItems.adapter = adapter
        btnSecondary.setOnClickListener { finish() }

        lifecycleScope.launch {
            try {
                // The fetch runs on the IO dispatcher, and the coroutine then resumes on the main
                // thread, so the view updates below run on the UI thread.
                val list = withContext(Dispatchers.IO) { PanelApi().seriesSeasons(session, seriesId) }
                seasons.clear()
                seasons.addAll(list)
                if (list.isEmpty()) {
                    txtStatus.text = "Nenhuma temporada encontrada"
                    return@launch
                }
                // A single season skips this screen and goes straight to its episodes.
                if (list.size == 1) {
                    openSeason(seriesId, seriesName, list[0].number)
                    // Finishing here means Back from the episodes screen skips a one-row list.
                    finish()
                    return@launch
                }
                // For example, season "2" with 10 episodes becomes "Temporada 2 (10 eps)".
                adapter.submit(list.map { "Temporada ${it.number} (${it.episodes.size} eps)" })
                txtStatus.text = "${list.size} temporadas"
            } catch (e: Exception) {
                // Any failure shows the exception message or the fallback text, and the list stays
                // unpopulated.
                txtStatus.text = e.message ?: "Falha ao carregar temporadas"
            }
        }
    }

    private fun openSeason(seriesId: String, seriesName: String, season: String) {
        // The episodes screen gets this activity's extra keys plus the literal key "season".
        startActivity(Intent(this, SeriesEpisodesActivity::class.java)
            .putExtra(EXTRA_SERIES_ID, seriesId)
            .putExtra(EXTRA_SERIES_NAME, seriesName)
            .putExtra("season", season)
        )
    }
}
