/*
 * Holds an update install's outcome: a success flag and message text.
 */
package com.jalnodex.androidtv

internal data class UpdateInstallResult(
    val success: Boolean,
    val message: String,
)
