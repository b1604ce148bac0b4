package com.jalnodex.androidtv

/**
 * The adapter clamps progressPercent to 0–100, so out-of-range values are allowed.
 */
data class ProgressPosterItem(
    val id: String,
    val title: String,
    val imageUrl: String = "",
    val ext: String = "mp4",
    /** 0–100; a value above 0 shows the progress bar. */
    val progressPercent: Int = 0,
    val progressLabel: String = "",
)
