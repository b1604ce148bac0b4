package com.jalnodex.androidtv

import android.widget.TextView
import com.jalnodex.androidtv.AppRun.login
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    @Test
    fun loginOpensHome() {
        val home = login("demo", "ana", "ana123")
        assertEquals("Vencimento da lista: 31/12/2030", home.findViewById<TextView>(R.id.txtStatus).text.toString())
    }
}
