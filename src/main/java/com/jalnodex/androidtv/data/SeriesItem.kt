/*
 * Lists one series under a category; cover defaults to empty and added to zero.
 */
package com.jalnodex.androidtv.data

data class SeriesItem(
    val id: String,
    val name: String,
    val categoryId: String,
    val cover: String = "",
    val added: Long = 0L
)
