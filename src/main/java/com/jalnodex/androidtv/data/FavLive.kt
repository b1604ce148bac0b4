/*
 * Holds a favourite live channel. It is written as JSON with each value under two keys, and it
 * converts to a LiveChannel with the third argument left empty.
 */
package com.jalnodex.androidtv.data

import org.json.JSONObject

data class FavLive(
    val id: String,
    val name: String,
    val logo: String = ""
) {
    fun toJson(): JSONObject = JSONObject()
        .put("stream_id", id)
        .put("id", id)
        .put("name", name)
        .put("title", name)
        .put("stream_icon", logo)
        .put("image", logo)
    fun toChannel(): LiveChannel = LiveChannel(id, name, "", logo)
}
