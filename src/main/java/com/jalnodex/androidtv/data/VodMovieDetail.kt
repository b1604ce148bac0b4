/*
 * Holds the full details of one movie, with every text field defaulting to empty. It can also
 * build a display summary line and check whether any cast member has a photo.
 */
package com.jalnodex.androidtv.data

data class VodMovieDetail(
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
    val tmdbId: String = "",
    /** Atores em texto. */
    val actors: String = "",
    /** Elenco, possivelmente com fotos. */
    val cast: List<CastMember> = emptyList(),
    val containerExtension: String = "mp4"
) {
    /**
     * Keeps only non-blank fields in a fixed order and joins them with spaced bars. For example,
     * year "2020", blank genre, duration "1h50", rating "7.5" and a blank director give "2020  |
     * 1h50  |  Nota 7.5". When every field is blank, the result is an empty string.
     */
    fun metaLine(): String =
        listOfNotNull(
            year.takeIf { it.isNotBlank() },
            genre.takeIf { it.isNotBlank() },
            duration.takeIf { it.isNotBlank() },
            rating.takeIf { it.isNotBlank() }?.let { "Nota $it" },
            director.takeIf { it.isNotBlank() }?.let { "Dir. $it" }
        ).joinToString("  |  ")

    /**
     * Returns false for an empty cast list.
     */
    fun hasCastPhotos(): Boolean = cast.any { it.photo.isNotBlank() }
}
