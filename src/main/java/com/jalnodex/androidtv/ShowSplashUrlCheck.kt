/*
 * Returns whether the activity's splash loader succeeded for the URL.
 */
package com.jalnodex.androidtv

internal class ShowSplashUrlCheck(private val activity: MainActivity, private val url: String) {
    suspend fun invoke(): Boolean = activity.loadSplashUrl(url)
}
