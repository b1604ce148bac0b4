/*
 * Opens LiveHubActivity as soon as it is created and then finishes itself, so it never remains on
 * the back stack.
 */
package com.jalnodex.androidtv

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class ChannelsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, LiveHubActivity::class.java))
        finish()
    }
}
