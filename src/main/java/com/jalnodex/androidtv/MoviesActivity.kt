/*
 * Forwards every launch straight to MovieHubActivity and then closes itself.
 */
package com.jalnodex.androidtv

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class MoviesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The new Intent carries none of this activity's extras.
        startActivity(Intent(this, MovieHubActivity::class.java))
        // Finishing removes this screen from the back stack, so Back skips it.
        finish()
    }
}
