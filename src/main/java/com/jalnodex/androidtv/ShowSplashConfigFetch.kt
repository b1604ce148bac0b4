/*
 * Fetches the app config JSON for a provider code on the IO dispatcher, which keeps the network
 * call off the caller's thread.
 */
package com.jalnodex.androidtv

import com.jalnodex.androidtv.data.PanelApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal class ShowSplashConfigFetch(private val provider: String) {
    suspend fun invoke(): JSONObject = withContext(Dispatchers.IO) { PanelApi().fetchAppConfig(providerCode = provider) }
}
