package com.jalnodex.androidtv.data

/** Categoria de canais ao vivo. */
data class LiveCategory(
    val id: String,
    val name: String
)
