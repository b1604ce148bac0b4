/*
 * Logs in through the panel API with provider, username and password, and sends the activity's
 * device ID with the request.
 */
package com.jalnodex.androidtv

import com.jalnodex.androidtv.data.PanelApi

internal class CompleteLoginResult(private val api: PanelApi, private val provider: String, private val username: String, private val password: String, private val activity: MainActivity) {
    suspend fun invoke(): PanelApi.LoginResult = api.login(provider, username, password, activity.deviceId())
}
