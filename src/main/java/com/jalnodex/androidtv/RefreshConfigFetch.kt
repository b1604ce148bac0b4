package com.jalnodex.androidtv

import com.jalnodex.androidtv.data.PanelApi

import org.json.JSONObject

/**
 * There is no withContext here, so threading is left to fetchAppConfig or the caller.
 */
internal class RefreshConfigFetch(private val provider: String, private val activity: MainActivity) {
    // Falls back to the stored provider code when none was given
    suspend fun invoke(): JSONObject = PanelApi().fetchAppConfig(providerCode = provider.ifBlank { activity.session.providerCode })
}
