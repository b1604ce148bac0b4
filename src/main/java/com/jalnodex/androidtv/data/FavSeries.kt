/*
 * Holds a favourite series and writes it as JSON, with id and name each under two keys and the
 * cover under three.
 */
package com.jalnodex.androidtv.data

import org.json.JSONObject

data class FavSeries(
    val id: String,
    val name: String,
    val cover: String = "",
    val plot: String = "",
    val genre: String = "",
    val rating: String = "",
    val year: String = ""
) {
    /**
     * Unlike FavMovie, the year goes under the camel-case key releaseDate, and no container
     * extension is written.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("series_id", id)
        .put("id", id)
        .put("name", name)
        .put("title", name)
        .put("image", cover)
        .put("cover", cover)
        .put("cover_big", cover)
        .put("plot", plot)
        .put("genre", genre)
        .put("rating", rating)
        .put("releaseDate", year)
}
