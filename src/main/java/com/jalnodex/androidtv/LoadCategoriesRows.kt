/*
 * Fetches live categories for the activity's session using a fresh PanelApi instance.
 */
package com.jalnodex.androidtv

import com.jalnodex.androidtv.data.LiveCategory
import com.jalnodex.androidtv.data.PanelApi

private suspend fun LiveHubActivity.loadCategoriesRows(): List<LiveCategory> = PanelApi().liveCategories(session)
