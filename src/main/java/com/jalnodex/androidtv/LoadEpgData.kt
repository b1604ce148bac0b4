/*
 * Fetches a channel's short EPG, passing both its stream id and its separate epgChannelId to a
 * fresh PanelApi instance.
 */
package com.jalnodex.androidtv

import com.jalnodex.androidtv.data.LiveChannel
import com.jalnodex.androidtv.data.PanelApi
import com.jalnodex.androidtv.data.ShortEpg

private suspend fun LiveHubActivity.loadEpgData(channel: LiveChannel): ShortEpg =
    PanelApi().fetchShortEpg(session, channel.id, channel.epgChannelId)
