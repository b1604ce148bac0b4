/*
 * Holds the current and next programme titles, each empty by default.
 */
package com.jalnodex.androidtv.data

data class ShortEpg(
    val nowTitle: String = "",
    val nextTitle: String = ""
)
