/*
 * Holds a favourite movie and writes it as JSON. The id and name each go under two keys, and the
 * cover goes under four keys.
 */
package com.jalnodex.androidtv.data

import org.json.JSONObject

data class FavMovie(
    val id: String,
    val name: String,
    val cover: String = "",
    val plot: String = "",
    val genre: String = "",
    val rating: String = "",
    val duration: String = "",
    val year: String = "",
    val containerExtension: String = "mp4"
) {
    /**
     * The year is written under the all-lowercase key releasedate, and the container extension
     * defaults to mp4 when none is given.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("stream_id", id)
        .put("id", id)
        .put("name", name)
        .put("title", name)
        .put("image", cover)
        .put("cover", cover)
        .put("cover_big", cover)
        .put("movie_image", cover)
        .put("plot", plot)
        .put("genre", genre)
        .put("rating", rating)
        .put("duration", duration)
        .put("releasedate", year)
        .put("container_extension", containerExtension)
}
