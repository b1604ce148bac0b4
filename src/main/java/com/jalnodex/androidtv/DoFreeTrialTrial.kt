package com.jalnodex.androidtv

import com.jalnodex.androidtv.data.PanelApi

/**
 * Requests a free trial from the panel API for a provider, giving the activity's device ID and the
 * device type.
 */
internal class DoFreeTrialTrial(private val api: PanelApi, private val provider: String, private val activity: MainActivity, private val deviceType: String) {
    suspend fun invoke(): PanelApi.TrialResult = api.createTrial(provider, activity.deviceId(), deviceType)
}
