/*
 * Debounces channel previews: each call replaces the previous job, waits waitMs, then plays the
 * channel and loads its EPG only if it is still focused.
 */
package com.jalnodex.androidtv

import androidx.lifecycle.lifecycleScope
import com.jalnodex.androidtv.data.LiveChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private fun LiveHubActivity.showPreview(channel: LiveChannel, waitMs: Long) {
    // Cancelling the prior job leaves only the latest channel's preview pending.
    previewJob?.cancel()
    previewJob = lifecycleScope.launch {
        if (waitMs > 0L) delay(waitMs)
        // Only start playback if the channel list still has this channel focused.
        if (!isActive || focusZone != "channels" || channelAdapter.getItem(liveChannelIndex)?.id != channel.id) return@launch
        startPreviewPlayback(channel)
        loadEpgFor(channel)
    }
}
