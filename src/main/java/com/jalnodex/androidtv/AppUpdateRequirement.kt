/*
 * Immutable value describing an app update requirement; as a data class it gets value-based
 * equality, hashing and copy().
 */
package com.jalnodex.androidtv

data class AppUpdateRequirement(
    val updateUrl: String,
    val message: String,
    val targetVersion: String,
    val minBuild: Int
)
