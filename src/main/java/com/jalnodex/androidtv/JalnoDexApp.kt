package com.jalnodex.androidtv

import android.app.Application
import com.jalnodex.androidtv.data.PanelApi

/** Hands the panel_base setting to every PanelApi the app makes. */
class JalnoDexApp : Application() {
    override fun onCreate() {
        super.onCreate()
        PanelApi.DEFAULT_PANEL_BASE = getString(R.string.panel_base)
    }
}
