/*
 * Describes one episode; the container extension defaults to mp4.
 */
package com.jalnodex.androidtv.data

data class SeriesEpisode(
    val id: String,
    val title: String,
    val season: String,
    val containerExtension: String = "mp4"
)
