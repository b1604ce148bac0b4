/*
 * Runs the login screen against the local panel: branding from app-config with a screenshot and a
 * dump of the shown texts, the splash banner, a login that succeeds, refusals, bridge mode, the
 * free trial, refresh, the mandatory update dialog and a stored session. Each test starts with
 * launchLogin, which waits for the splash overlay to close, so the startup fetches are done before
 * any field is filled. Results are read from the status line, from SessionStore and from the next
 * started activity.
 */
package com.jalnodex.androidtv

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.jalnodex.androidtv.AppRun.fillLogin
import com.jalnodex.androidtv.AppRun.launchLogin
import com.jalnodex.androidtv.AppRun.login
import com.jalnodex.androidtv.AppRun.next
import com.jalnodex.androidtv.AppRun.text
import com.jalnodex.androidtv.AppRun.waitFor
import com.jalnodex.androidtv.data.BrandTheme
import com.jalnodex.androidtv.data.SessionStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 1 to 7: the login screen against the stand-in panel. */
@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    private fun status(main: Activity) = text(main, R.id.txtStatus)

    /** Logs in on [main] and waits for the login screen to say [message]. */
    private fun refusedWith(main: MainActivity, provider: String, user: String, pass: String, message: String) {
        // refusedWith waits only on the text, so a test can call it again on the same screen for
        // another refusal.
        fillLogin(main, provider, user, pass)
        main.findViewById<View>(R.id.btnLogin).performClick()
        waitFor { status(main) == message }
    }

    /** The run that README names: branding from app-config, a picture and the texts shown. */
    @Test
    fun brandingFromPanelConfig() {
        val main = launchLogin()
        // The title is set from the config after startup; waiting on it ensures branding is
        // applied before the other texts are checked.
        waitFor { text(main, R.id.txtLoginTitle) == "Cine Stand-in TV" }
        assertEquals("Use a conta de teste do painel local", text(main, R.id.txtLoginSubtitle))
        assertEquals("CODIGO DO PROVEDOR", text(main, R.id.lblProvider))
        assertEquals("ACESSAR", text(main, R.id.btnLogin))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.btnTest).visibility)
        assertEquals("demo", main.findViewById<EditText>(R.id.inputProvider).text.toString())
        val theme = BrandTheme(main)
        assertEquals(0xFF1E7A3C.toInt(), theme.loginButtonPrimary())
        // The logo URL is built on the panel base, so cutting it at "/img" must give the base
        // back.
        assertEquals(main.getString(R.string.panel_base), theme.logoUrl.substringBefore("/img"))

        val root = main.window.decorView
        // Draws the decor view into a bitmap of its laid-out size and writes it as PNG under
        // target/screens; nothing asserts on the picture.
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        File("target/screens").mkdirs()
        File("target/screens/login.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Login screen texts: " + shownTexts(root))
    }

    /**
     * Depth-first walk: a hidden view yields nothing and its children are skipped; an EditText
     * gives its text in brackets, or its hint when blank. EditText is tested before TextView
     * because EditText is a TextView.
     */
    private fun shownTexts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        view is EditText -> listOf("[" + view.text.toString().ifBlank { view.hint?.toString().orEmpty() } + "]")
        view is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    /** A config with a startup banner shows it once the image loads, then the overlay closes. */
    @Test
    fun splashShowsBannerThatLoads() {
        val first = launchLogin()
        first.findViewById<EditText>(R.id.inputProvider).setText("banner")
        // Refreshing with provider "banner" stores that provider's config, which has a startup
        // banner.
        first.findViewById<View>(R.id.btnRefresh).performClick()
        waitFor { status(first) == "Dados atualizados do painel." }
        // A second login screen starts from the stored config, so its splash shows the banner.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { main.findViewById<View>(R.id.imgSplash).visibility == View.VISIBLE }
        // The overlay stays up while the banner is shown and only closes after that.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.splashOverlay).visibility)
        waitFor { main.findViewById<View>(R.id.splashOverlay).visibility == View.GONE }
    }

    /** Success stores the session and opens Home. */
    @Test
    fun loginStoresSessionAndOpensHome() {
        val home = login("demo", "ana", "ana123")
        val session = SessionStore(home)
        assertTrue(session.token.isNotBlank())
        // Demo logs in as "server" mode, and the expiry is kept as the panel's date-time string.
        assertEquals(listOf("demo", "ana", "ana123", "server", "2030-12-31 23:59:59"),
            listOf(session.providerCode, session.username, session.password, session.loginMode, session.expiresAt))
    }

    /** A refused login shows the panel's message and gives the buttons back; an expired list is refused. */
    @Test
    fun refusedAndExpiredLogins() {
        val main = launchLogin()
        refusedWith(main, "demo", "ana", "errada", "Usuario ou senha invalidos.")
        // After a refusal the login button is enabled again, so the same screen can retry.
        assertTrue(main.findViewById<View>(R.id.btnLogin).isEnabled)
        // "velho" has an expired list, so it is refused without opening Home or storing a session.
        refusedWith(main, "demo", "velho", "velho123", "Lista vencida. Renove seu acesso.")
        assertFalse(main.isFinishing)
        assertFalse(SessionStore(main).hasSession())
    }

    /** Bridge mode checks the account at the provider's player_api.php. */
    @Test
    fun bridgeLoginChecksProvider() {
        val main = launchLogin()
        // Bridge refusals use their own messages, different from server mode's.
        refusedWith(main, "ponte", "carla", "carla123", "Lista vencida ou inativa. Renove seu acesso.")
        refusedWith(main, "ponte", "bruno", "errada", "Usuario ou senha invalidos no provedor.")
        fillLogin(main, "ponte", "bruno", "bruno123")
        main.findViewById<View>(R.id.btnLogin).performClick()
        waitFor { main.isFinishing }
        next(main, HomeActivity::class.java)
        val session = SessionStore(main)
        assertEquals("bridge", session.loginMode)
        assertEquals("2031-06-30 12:00:00", session.expiresAt)
        // Here the provider DNS stored for bridge mode is the same address as the panel base.
        assertEquals(main.getString(R.string.panel_base), session.dnsBaseUrl)
    }

    /** The free trial fills the fields with the created account and logs in; a second one is refused. */
    @Test
    fun freeTrialCreatesAccountAndLogsIn() {
        val main = launchLogin()
        // The trial creates the account, fills the fields and logs in with no further click.
        main.findViewById<View>(R.id.btnTest).performClick()
        waitFor { main.isFinishing }
        val user = main.findViewById<EditText>(R.id.inputUsername).text.toString()
        assertTrue(user, user.startsWith("teste"))
        next(main, HomeActivity::class.java)
        assertEquals(user, SessionStore(main).username)

        // Clearing the session makes the next login screen stay open instead of going to Home; the
        // second trial is then refused with the per-device message.
        SessionStore(main).clear()
        val again = launchLogin()
        again.findViewById<View>(R.id.btnTest).performClick()
        waitFor { status(again) == "Teste ja utilizado neste aparelho." }
    }

    /** ATUALIZAR fetches the config again. */
    @Test
    fun refreshSaysDataUpdated() {
        val main = launchLogin()
        main.findViewById<View>(R.id.btnRefresh).performClick()
        // Checked right after the click: the progress text is set before the fetch returns.
        assertEquals("Atualizando dados do painel...", status(main))
        waitFor { status(main) == "Dados atualizados do painel." }
        // The button is enabled again once the refresh is done.
        assertTrue(main.findViewById<View>(R.id.btnRefresh).isEnabled)
    }

    /** A config that asks for a newer version blocks with the update dialog; its download is checked. */
    @Test
    fun mandatoryUpdateDialogChecksDownload() {
        val main = launchLogin()
        main.findViewById<EditText>(R.id.inputProvider).setText("antigo")
        // Provider "antigo" has a config that asks for version 1.0.9, which blocks with the update
        // dialog.
        main.findViewById<View>(R.id.btnRefresh).performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Versao 1.0.9 obrigatoria. Atualize para continuar.", dialog.findViewById<TextView>(R.id.txtUpdateMessage)!!.text.toString())
        // The file that the positive button downloads fails the package or signature check, so the
        // error shows and the button keeps its label for another try.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val error = dialog.findViewById<TextView>(R.id.txtUpdateError)!!
        waitFor { error.visibility == View.VISIBLE }
        assertEquals("Arquivo de atualizacao invalido (pacote ou assinatura diferente do app instalado).", error.text.toString())
        assertEquals("Atualizar agora", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        // Declining the required update finishes the login screen.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertTrue(main.isFinishing)
    }

    /** A stored session goes straight to Home; one that has expired since is wiped. */
    @Test
    fun storedSessionSkipsOrWipes() {
        val home = login("demo", "ana", "ana123")
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With a stored session, the new login screen finishes during setup and starts Home.
        assertTrue(again.isFinishing)
        next(again, HomeActivity::class.java)

        // The list expires while the app is away.
        SessionStore(home).expiresAt = "2025-01-01 00:00:00"
        // With the expiry in the past, the screen stays open, shows the expired text, wipes the
        // session and starts nothing.
        val expired = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(expired.isFinishing)
        assertEquals("Lista vencida. Renove seu acesso.", status(expired))
        assertFalse(SessionStore(home).hasSession())
        assertEquals(null, shadowOf(expired).nextStartedActivity)
    }
}
