/*
 * Forwards straight to `SeriesHubActivity` and finishes itself, so this screen never stays on the
 * back stack.
 */
package com.jalnodex.androidtv

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/** Redireciona para a hub de Séries. */
class SeriesCategoriesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, SeriesHubActivity::class.java))
        finish()
    }
}
