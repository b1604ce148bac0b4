/*
 * Pairs a season's number label with its list of episodes.
 */
package com.jalnodex.androidtv.data

data class SeriesSeason(
    val number: String,
    val episodes: List<SeriesEpisode>
)
