/*
 * Resolves a channel's live playback URL with the "ts" extension; the nullable result comes
 * straight from PanelApi.
 */
package com.jalnodex.androidtv

import com.jalnodex.androidtv.data.LiveChannel
import com.jalnodex.androidtv.data.PanelApi

private suspend fun LiveHubActivity.resolvePreviewUrl(channel: LiveChannel): String? =
    PanelApi().resolvePlayUrl(session, "live", channel.id, "ts")
