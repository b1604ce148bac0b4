/*
 * Fetches the live streams of one category for the activity's session, passing only the category's
 * id to PanelApi.
 */
package com.jalnodex.androidtv

import com.jalnodex.androidtv.data.LiveCategory
import com.jalnodex.androidtv.data.LiveChannel
import com.jalnodex.androidtv.data.PanelApi

private suspend fun LiveHubActivity.loadChannelsRows(category: LiveCategory): List<LiveChannel> = PanelApi().liveStreams(session, category.id)
