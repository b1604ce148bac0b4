package com.jalnodex.androidtv.data

/** Categoria de filmes ou series. */
data class VodCategory(
    val id: String,
    val name: String
)
