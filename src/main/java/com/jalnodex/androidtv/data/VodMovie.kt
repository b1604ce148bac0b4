/*
 * Holds one catalog movie; its extension defaults to mp4 and its added value defaults to 0.
 */
package com.jalnodex.androidtv.data

data class VodMovie(
    val id: String,
    val name: String,
    val categoryId: String,
    val cover: String = "",
    val containerExtension: String = "mp4",
    val added: Long = 0L
)
