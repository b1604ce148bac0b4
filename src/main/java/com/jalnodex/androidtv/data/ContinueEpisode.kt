/*
 * Holds an episode to resume and renders it as a display line and as JSON, with id and title each
 * written under two keys.
 */
package com.jalnodex.androidtv.data

import org.json.JSONObject

data class ContinueEpisode(
    val id: String,
    val title: String,
    val season: String = "",
    val episodeNum: String = "",
    val seriesId: String = "",
    val seriesName: String = "",
    val seriesCover: String = "",
    val containerExtension: String = "mp4"
) {
    fun metaLine(): String {
        val parts = ArrayList<String>()
        if (season.isNotBlank()) parts.add("T${season}")
        if (episodeNum.isNotBlank()) parts.add("E${episodeNum}")
        var meta = parts.joinToString(" · ")
        // Example: season "1", episode "3", title "Piloto" gives "T1 · E3 · Piloto". With both
        // numbers blank, the title alone is used, or "Episodio" if the title is blank too.
        if (meta.isNotBlank() && title.isNotBlank()) meta += " · $title"
        else if (meta.isBlank()) meta = title.ifBlank { "Episodio" }
        return meta
    }
    fun toJson(): JSONObject = JSONObject()
        .put("episode_id", id)
        .put("id", id)
        .put("title", title)
        .put("name", title)
        .put("season", season)
        .put("episode_num", episodeNum)
        .put("series_id", seriesId)
        .put("series_name", seriesName)
        .put("series_cover", seriesCover)
        .put("container_extension", containerExtension)
}
