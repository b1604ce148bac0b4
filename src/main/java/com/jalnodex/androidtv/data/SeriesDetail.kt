/*
 * Holds a series' details and seasons. metaLine builds a one-line summary from the non-blank
 * fields in a fixed order, and hasCastPhotos reports whether any cast member has a photo.
 */
package com.jalnodex.androidtv.data

data class SeriesDetail(
    val id: String,
    val name: String,
    val plot: String = "",
    val genre: String = "",
    val rating: String = "",
    val duration: String = "",
    val year: String = "",
    val director: String = "",
    val country: String = "",
    val cover: String = "",
    val backdrop: String = "",
    /** ID TMDB; vazio se ausente. */
    val tmdbId: String = "",
    /** Texto do elenco. */
    val actors: String = "",
    val cast: List<CastMember> = emptyList(),
    val seasons: List<SeriesSeason> = emptyList()
) {
    /** Meta em uma linha só. */
    fun metaLine(): String {
        val parts = mutableListOf<String>()
        if (year.isNotBlank()) parts.add(year)
        if (genre.isNotBlank()) parts.add(genre)
        if (duration.isNotBlank()) parts.add(duration)
        if (rating.isNotBlank()) parts.add("Nota $rating")
        if (director.isNotBlank()) parts.add("Dir. $director")
        // Counts seasons, not episodes, so three seasons give "3 temp.".
        if (seasons.isNotEmpty()) parts.add("${seasons.size} temp.")
        // Only non-blank parts are joined, so year "2020" with rating "8" gives "2020  |  Nota 8".
        // With no fields set, the result is empty.
        return parts.joinToString("  |  ")
    }

    /**
     * Returns false when the cast list is empty.
     */
    fun hasCastPhotos(): Boolean = cast.any { it.photo.isNotBlank() }
}
