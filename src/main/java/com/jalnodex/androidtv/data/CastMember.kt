/*
 * Data holder for one cast entry; only the name must be given.
 */
package com.jalnodex.androidtv.data

data class CastMember(
    val name: String,
    val character: String = "",
    val photo: String = ""
)
