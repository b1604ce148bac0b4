package com.jalnodex.androidtv.data

/** Canal ao vivo. */
data class LiveChannel(
    val id: String,
    val name: String,
    val categoryId: String,
    val logo: String = "",
    val epgChannelId: String = ""
)
