package com.jalnodex.androidtv

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Legacy shim: `CategoriesActivity` is kept as a thin alias that
 * redirects to [LiveHubActivity] on entry and then finishes.
 */
class CategoriesActivity : AppCompatActivity() {

    /**
     * Finishing right after starting LiveHubActivity keeps this screen out of the back stack, so
     * Back never returns to it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, LiveHubActivity::class.java))
        finish()
    }
}
