/*
 * Fetches the account status from the panel API at the DNS base URL given by an earlier login
 * result, reusing the same credentials.
 */
package com.jalnodex.androidtv

import com.jalnodex.androidtv.data.PanelApi

internal class CompleteLoginAccount(private val api: PanelApi, private val result: PanelApi.LoginResult, private val username: String, private val password: String) {
    suspend fun invoke(): PanelApi.AccountStatus = api.bridgeAccountStatus(result.dnsBaseUrl, username, password)
}
