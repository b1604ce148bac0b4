package com.jalnodex.androidtv

/**
 * A blank imageUrl makes the grid clear the poster instead of loading it.
 */
data class PosterItem(
    val id: String,
    val title: String,
    val imageUrl: String = "",
    /** Container extension of the stream. */
    val ext: String = "mp4",
)
