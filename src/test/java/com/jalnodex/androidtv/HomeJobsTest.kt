/*
 * Drives Home after a real login through AppRun.login, then checks the menu texts and colours, the
 * reload of the expiry, the account dialog and logout. Session, theme and cache all come from the
 * panel's responses to that login. Rounds inside one test end with a logout, so the next login
 * starts from the form instead of skipping straight to Home. Assertions read SessionStore,
 * BrandTheme and ContentCache as well as views, so they check the stored state Home leaves behind.
 */
package com.jalnodex.androidtv

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.jalnodex.androidtv.AppRun.login
import com.jalnodex.androidtv.AppRun.next
import com.jalnodex.androidtv.AppRun.text
import com.jalnodex.androidtv.AppRun.waitFor
import com.jalnodex.androidtv.data.BrandTheme
import com.jalnodex.androidtv.data.ContentCache
import com.jalnodex.androidtv.data.LiveCategory
import com.jalnodex.androidtv.data.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 8 to 11: Home after a real login. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    /** The cards carry the panel's texts and colours and open their screens. */
    @Test
    fun menuCardsOpenTheirScreens() {
        // login waits for the login screen to finish, then builds the HomeActivity it started, so
        // Home is already set up here.
        val home = login("demo", "ana", "ana123")
        assertEquals("Canais ao vivo", text(home, R.id.txtLive))
        assertEquals("Meus favoritos", text(home, R.id.txtFavorites))
        assertEquals("Vencimento da lista: 31/12/2030", text(home, R.id.txtStatus))
        // BrandTheme reads the colour that the panel config stored at login; the expected value is
        // that colour with full alpha.
        assertEquals(0xFF0B4F7F.toInt(), BrandTheme(home).homeCardActive())
        mapOf(
            R.id.cardLive to LiveHubActivity::class.java,
            R.id.cardMovies to MovieHubActivity::class.java,
            R.id.cardSeries to SeriesHubActivity::class.java,
            R.id.cardFavorites to FavoritesHubActivity::class.java,
            R.id.cardContinue to ContinueHubActivity::class.java,
        ).forEach { (card, screen) ->
            home.findViewById<View>(card).performClick()
            // next takes the started intent that this click queued and asserts its class, so each
            // card is checked right after its own click.
            next(home, screen)
        }
    }

    /** Recarregar reads the expiry again, from home.php or, in bridge mode, the provider. */
    @Test
    fun reloadFetchesExpiryAgain() {
        // Server mode ("demo") reads the expiry from home.php and bridge mode ("ponte") reads it
        // from the provider; each round has its own expected line.
        for ((provider, user, line) in listOf(
            Triple("demo", "ana", "Vencimento da lista: 31/12/2030"),
            Triple("ponte", "bruno", "Vencimento da lista: 30/06/2031"),
        )) {
            val home = login(provider, user, "${user}123")
            // Blanking the stored expiry leaves the reload as the only source of the status text,
            // so the check below proves a fresh fetch.
            SessionStore(home).expiresAt = ""
            home.findViewById<View>(R.id.btnReload).performClick()
            // The toast marks the end of the reload; reading txtStatus before it could see the old
            // text.
            waitFor { ShadowToast.getTextOfLatestToast() == "Lista atualizada" }
            assertEquals(line, text(home, R.id.txtStatus))
            // Without the reset, the next round's wait could match this round's toast.
            ShadowToast.reset()
            home.findViewById<View>(R.id.btnLogout).performClick()
        }
    }

    /** The account dialog lists the session and shows the support QR, or the empty text. */
    @Test
    fun accountDialogShowsSessionAndSupport() {
        val home = login("demo", "ana", "ana123")
        home.findViewById<View>(R.id.btnAccount).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Four lines built from the stored session: provider, user, login mode and the expiry in
        // day/month/year form.
        assertEquals("Provedor: demo\nUsuario: ana\nModo: server\nVencimento: 31/12/2030",
            dialog.findViewById<TextView>(R.id.txtAccountInfo)!!.text.toString())
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.imgSupportQr)!!.visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.txtQrEmpty)!!.visibility)
        dialog.dismiss()
        home.findViewById<View>(R.id.btnLogout).performClick()

        val other = login("fechado", "dora", "dora123")
        // The theme is filled in the background, so waiting for an empty WhatsApp value makes sure
        // the dialog is built from this provider's config and not the previous one's.
        waitFor { BrandTheme(other).supportWhatsapp.isEmpty() }
        other.findViewById<View>(R.id.btnAccount).performClick()
        val empty = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.txtQrEmpty)!!.visibility)
        assertEquals(View.GONE, empty.findViewById<View>(R.id.imgSupportQr)!!.visibility)
        // In this dialog the negative button logs out: the screen finishes, login opens and the
        // session is gone.
        empty.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitFor { other.isFinishing }
        next(other, MainActivity::class.java)
        assertFalse(SessionStore(other).hasSession())
    }

    /** Logout clears the session and the cache and returns to login. */
    @Test
    fun logoutClearsSessionAndCache() {
        val home = login("demo", "ana", "ana123")
        // Seeds the cache directly so the test can show that logout empties it.
        ContentCache.putLiveCategories(listOf(LiveCategory("10", "Noticias")))
        home.findViewById<View>(R.id.btnLogout).performClick()
        // Logout finishes Home on the click itself, so no wait is needed.
        assertTrue(home.isFinishing)
        next(home, MainActivity::class.java)
        assertFalse(SessionStore(home).hasSession())
        assertNull(ContentCache.liveCategories())
    }
}
