/*
 * Runs the login screen. On launch it either sends a still-valid stored session straight to
 * HomeActivity or shows a branded login form. Branding lives in BrandTheme and is refreshed from
 * the panel config by PanelApi in two places: once during the splash, under time limits, and once
 * in a silent refresh. Each refresh saves the theme, reapplies it to the views and may prompt for
 * an app update. Both manual login and the free trial end in completeLogin, which writes
 * SessionStore, validates the account and opens HomeActivity. Button enabled state is shared
 * between setLoginBusy and the finally block of refreshConfig.
 */
package com.jalnodex.androidtv

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import coil.load
import com.google.android.material.button.MaterialButton
import com.jalnodex.androidtv.data.BrandTheme
import com.jalnodex.androidtv.data.ContentCache
import com.jalnodex.androidtv.data.PanelApi
import com.jalnodex.androidtv.data.SessionStore
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class MainActivity : AppCompatActivity() {
    /**
     * Created first in onCreate; every other method reads it, so none of them may run before that.
     */
    internal lateinit var session: SessionStore
    private lateinit var theme: BrandTheme
    /**
     * Makes showSplash run at most once per activity instance, even if it is called again.
     */
    private var splashShown = false
    /**
     * Nullable because the overlay is looked up by id; showSplash stops early when it is null, and
     * no splash runs.
     */
    private var splashOverlay: View? = null
    private var splashProgress: ProgressBar? = null
    /**
     * Set only when AppUpdateGate.checkAndPrompt returns true. The splash fetch and the silent
     * refresh can each succeed, so without this flag the prompt could appear twice.
     */
    private var updatePromptShown = false

    private lateinit var imgBackground: ImageView
    private lateinit var imgLogo: ImageView
    internal lateinit var imgSplash: ImageView
    private lateinit var loginCard: LinearLayout
    private lateinit var txtLoginTitle: TextView
    private lateinit var txtLoginSubtitle: TextView
    private lateinit var lblProvider: TextView
    private lateinit var lblUsername: TextView
    private lateinit var lblPassword: TextView
    private lateinit var inputProvider: EditText
    private lateinit var inputUsername: EditText
    private lateinit var inputPassword: EditText
    private lateinit var txtStatus: TextView
    private lateinit var btnLogin: MaterialButton
    private lateinit var btnRefresh: MaterialButton
    /**
     * Nullable and handled with safe calls throughout, so the layout may omit the trial button.
     */
    private var btnTest: MaterialButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = SessionStore(applicationContext)
        theme = BrandTheme(applicationContext)
        FormFactor.applyLoginOrientation(this)
        // Records that a stored session was found expired, so the login form can say so once its
        // views exist.
        var expiredWhileBackground = false
        if (session.hasSession()) {
            val expiresAt = session.expiresAt
            // An expired session is wiped along with the content cache, and the form is shown. A
            // valid one forwards to HomeActivity and returns before setContentView, so no login
            // views are ever bound.
            if (PanelApi().isExpiryPast(expiresAt)) {
                session.clear()
                ContentCache.clear()
                expiredWhileBackground = true
            } else {
                startActivity(Intent(this, HomeActivity::class.java))
                finish()
                return
            }
        }
        setContentView(R.layout.activity_login)
        bindViews()
        bindFieldFocus()
        inputProvider.setText(session.providerCode)
        inputUsername.setText(session.username)
        applyBrandingToUi()
        // Set once here: the later branding passes after each config fetch keep the status line.
        txtStatus.text = "Selecione um campo para abrir o teclado"
        // Runs before the expired check below, so the expired message replaces the default hint
        // rather than being overwritten by it.
        showSplash()
        if (expiredWhileBackground) {
            txtStatus.text = "Lista vencida. Renove seu acesso."
        }
        btnRefresh.setOnClickListener { refreshConfig(silent = false) }
        btnLogin.setOnClickListener { doLogin() }
        btnTest?.setOnClickListener { doFreeTrial() }
        // Runs in parallel with the splash fetch; neither waits for the other, and whichever
        // finishes last leaves its config in the theme. Only this call sends deviceId.
        refreshConfig(silent = true)
    }

    private fun bindViews() {
        imgBackground = findViewById(R.id.imgBackground)
        imgLogo = findViewById(R.id.imgLogo)
        imgSplash = findViewById(R.id.imgSplash)
        splashOverlay = findViewById(R.id.splashOverlay)
        splashProgress = findViewById(R.id.splashProgress)
        loginCard = findViewById(R.id.loginCard)
        txtLoginTitle = findViewById(R.id.txtLoginTitle)
        txtLoginSubtitle = findViewById(R.id.txtLoginSubtitle)
        lblProvider = findViewById(R.id.lblProvider)
        lblUsername = findViewById(R.id.lblUsername)
        lblPassword = findViewById(R.id.lblPassword)
        inputProvider = findViewById(R.id.inputProvider)
        inputUsername = findViewById(R.id.inputUsername)
        inputPassword = findViewById(R.id.inputPassword)
        txtStatus = findViewById(R.id.txtStatus)
        btnLogin = findViewById(R.id.btnLogin)
        btnRefresh = findViewById(R.id.btnRefresh)
        btnTest = findViewById(R.id.btnTest)
    }

    /**
     * Makes the fields and buttons focusable in touch mode so D-pad focus lands on them, and
     * redraws each background when its focus changes.
     */
    private fun bindFieldFocus() {
        listOf(inputProvider, inputUsername, inputPassword).forEach { field ->
            field.isFocusable = true
            field.isFocusableInTouchMode = true
            field.setOnFocusChangeListener { view, hasFocus ->
                view.background = theme.loginFieldBackground(hasFocus)
            }
            field.background = theme.loginFieldBackground(false)
        }
        listOfNotNull(btnLogin, btnRefresh, btnTest).forEach { b ->
            b.isFocusable = true
            b.isFocusableInTouchMode = true
            b.isClickable = true
            b.setOnFocusChangeListener { v, hasFocus ->
                val primary = v.id == R.id.btnLogin
                v.background = theme.loginButtonBackground(primary, hasFocus)
            }
        }
        // Sets explicit D-pad routes: down from the password field goes to Login, up from Login or
        // Refresh returns to the password field, and up from the trial button goes to Login.
        inputPassword.nextFocusDownId = R.id.btnLogin
        btnLogin.nextFocusUpId = R.id.inputPassword
        btnRefresh.nextFocusUpId = R.id.inputPassword
        btnTest?.nextFocusUpId = R.id.btnLogin
    }

    /**
     * Called in onCreate and again after every config save, so each step must be safe to repeat
     * with a changed theme.
     */
    private fun applyBrandingToUi() {
        txtLoginTitle.text = theme.appTitle
        val info = theme.loginInfoText
        txtLoginSubtitle.text = if (info.isNotBlank()) info else "Entre com os dados da sua lista"
        lblProvider.text = theme.providerLabel.uppercase()
        lblUsername.text = theme.userLabel.uppercase()
        lblPassword.text = theme.passwordLabel.uppercase()
        btnLogin.text = theme.loginButtonText
        btnRefresh.text = "ATUALIZAR"
        btnTest?.text = "TESTE GRATIS"

        // Botão de teste: só quando o painel liga. Pré-preenche o provider do teste.
        btnTest?.visibility = if (theme.testButtonEnabled) View.VISIBLE else View.GONE
        // Replaces the provider only when the field is blank or still holds the stored code. For
        // example, with stored "abc", field "abc" and trial code "xyz", the field becomes "xyz";
        // if the user typed "def", it stays "def".
        if (theme.testButtonEnabled && theme.testProviderCode.isNotBlank()) {
            val typed = inputProvider.text?.toString()?.trim().orEmpty()
            if (typed.isBlank() || typed == session.providerCode) {
                inputProvider.setText(theme.testProviderCode)
            }
        }

        loginCard.background = theme.loginCardBackground()

        // Reapplies backgrounds with the current focus state, because the theme colours may have
        // changed since bindFieldFocus.
        listOf(inputProvider, inputUsername, inputPassword).forEach { f ->
            f.background = theme.loginFieldBackground(f.isFocused)
        }
        applyButtonStyles()

        val bgUrl = theme.backgroundUrl.trim()
        // A blank URL leaves whatever background is already shown.
        if (bgUrl.isNotBlank()) imgBackground.load(bgUrl) {
            crossfade(true)
        }

        val logoUrl = theme.logoUrl.trim()
        // The logo is made visible before loading and hidden only if the load fails, so a failed
        // URL leaves no empty space.
        if (logoUrl.isNotBlank()) {
            imgLogo.visibility = View.VISIBLE
            imgLogo.load(logoUrl) {
                crossfade(true)
                listener(
                    onSuccess = { _, _ -> imgLogo.visibility = View.VISIBLE },
                    onError = { _, _ -> imgLogo.visibility = View.GONE }
                )
            }
        } else imgLogo.visibility = View.GONE
    }

    /**
     * Clears the Material tint, stroke and insets so the theme drawable shows unaltered, and
     * forces white text on every button.
     */
    private fun applyButtonStyles() {
        listOfNotNull(btnLogin, btnRefresh, btnTest).forEach { b ->
            b.backgroundTintList = null
            b.strokeWidth = 0
            b.insetTop = 0
            b.insetBottom = 0
            b.setTextColor(0xFFFFFFFF.toInt())
        }
        btnLogin.background = theme.loginButtonBackground(true, btnLogin.isFocused)
        btnRefresh.background = theme.loginButtonBackground(false, btnRefresh.isFocused)
        // The force-unwrap runs only when btnTest is non-null, because a safe-call assignment
        // skips its right side when the receiver is null.
        btnTest?.background = theme.loginButtonBackground(false, btnTest!!.isFocused)
    }

    /**
     * Order of steps: fetch the config with a time limit, apply it, pick a banner URL, preload it
     * with a time limit, show it for a fixed time, then fade out. Every failure path hides the
     * overlay at once.
     */
    private fun showSplash() {
        if (splashShown) return
        splashShown = true
        val overlay = splashOverlay ?: return
        overlay.visibility = View.VISIBLE
        overlay.alpha = 1f
        splashProgress?.visibility = View.VISIBLE
        imgSplash.visibility = View.INVISIBLE
        imgSplash.scaleType = ImageView.ScaleType.FIT_CENTER

        lifecycleScope.launch {
            // Prefers the provider typed in the field and falls back to the stored session code
            // when the field is blank.
            val typedProvider = inputProvider.text?.toString()?.trim().orEmpty()
            val providerCode = typedProvider.ifBlank { session.providerCode }

            // 1) Busca a config com limite de tempo; sem resposta, segue com o tema salvo.
            val config = withTimeoutOrNull(SPLASH_CONFIG_TIMEOUT_MS) {
                withContext(Dispatchers.IO) {
                    runCatching { PanelApi().fetchAppConfig(providerCode = providerCode) }.getOrNull()
                }
            }

            // 2) Atualiza branding/logo com a config.
            if (config != null) {
                theme.saveFromConfig(config)
                applyBrandingToUi()
                promptUpdateIfNeeded()
            }

            // 3) URL do banner: primeiro as chaves da config, depois a salva no tema.
            val remoteUrl = listOf(
                config?.optString("android_startup_banner"),
                config?.optString("startup_banner"),
                config?.optString("android_startup_banner_url"),
                config?.optString("startup_banner_url"),
                theme.splashUrl,
            ).map { (it ?: "").trim() }.firstOrNull { it.isNotBlank() }.orEmpty()

            // The URL is the first non-blank value among the four config keys, in order, and then
            // theme.splashUrl. A null config gives null for each key, which is mapped to "", so
            // the saved URL is used.
            if (remoteUrl.isBlank()) {
                hideSplashOverlay(overlay)
                return@launch
            }

            // 4) Preload com limite. So mostra se a imagem realmente carregou.
            val bannerReady = withTimeoutOrNull(SPLASH_IMAGE_TIMEOUT_MS) {
                loadSplashUrl(remoteUrl)
            } == true

            // The comparison with true turns a timeout (null) and a load error (false) into the
            // same outcome: hide the overlay without ever showing the banner.
            if (!bannerReady) {
                hideSplashOverlay(overlay)
                return@launch
            }

            // The banner becomes visible only after a successful preload. It stays for
            // SPLASH_DURATION_MS, then fades out unless the activity was destroyed during the
            // delay.
            splashProgress?.visibility = View.GONE
            imgSplash.visibility = View.VISIBLE
            delay(SPLASH_DURATION_MS)
            if (isDestroyed) return@launch
            hideSplashOverlay(overlay, animated = true)
        }
    }

    /**
     * Skips the prompt when one was already accepted or when the activity is finishing, for
     * example after a login has started HomeActivity.
     */
    private fun promptUpdateIfNeeded() {
        if (updatePromptShown || isFinishing) return
        if (AppUpdateGate.checkAndPrompt(this, theme)) updatePromptShown = true
    }

    /**
     * Both paths end with the overlay gone and alpha back at 1. The animated path first fades over
     * 450 ms.
     */
    private fun hideSplashOverlay(overlay: View, animated: Boolean = false) {
        if (!animated) {
            overlay.visibility = View.GONE
            overlay.alpha = 1f
            imgSplash.visibility = View.GONE
            splashProgress?.visibility = View.GONE
            return
        }
        overlay.animate()
            .alpha(0f)
            .setDuration(450L)
            .withEndAction {
                overlay.visibility = View.GONE
                overlay.alpha = 1f
                imgSplash.visibility = View.GONE
                splashProgress?.visibility = View.GONE
            }
            .start()
    }

    /**
     * Turns Coil's success and error callbacks into a suspending Boolean. The isActive checks stop
     * a resume after cancellation, such as when the surrounding timeout has already fired.
     */
    internal suspend fun loadSplashUrl(url: String): Boolean = suspendCancellableCoroutine { continuation ->
        imgSplash.scaleType = ImageView.ScaleType.FIT_CENTER
        imgSplash.load(url) {
            crossfade(false)
            listener(
                onSuccess = { _, _ ->
                    if (continuation.isActive) continuation.resume(true)
                },
                onError = { _, _ ->
                    if (continuation.isActive) continuation.resume(false)
                }
            )
        }
    }

    /**
     * A silent refresh changes no status text and swallows errors. A visible one disables Refresh
     * and Trial and reports the outcome in txtStatus.
     */
    private fun refreshConfig(silent: Boolean = false) {
        if (!silent) {
            // Only a visible refresh disables the buttons. finally re-enables them unless a login
            // or trial has disabled them since.
            btnRefresh.isEnabled = false
            btnTest?.isEnabled = false
            txtStatus.text = "Atualizando dados do painel..."
        }
        lifecycleScope.launch {
            try {
                val panelProviderCode = inputProvider.text?.toString()?.trim().orEmpty()
                val config = withContext(Dispatchers.IO) { PanelApi().fetchAppConfig(providerCode = panelProviderCode, deviceId = deviceId()) }
                theme.saveFromConfig(config)
                applyBrandingToUi()
                promptUpdateIfNeeded()
                if (!silent) txtStatus.text = "Dados atualizados do painel."
            } catch (ex: Exception) {
                if (!silent) txtStatus.text = ex.message ?: "Nao foi possivel atualizar."
            } finally {
                // Login stays enabled unless setLoginBusy(true) has run, so a login or trial still
                // in progress keeps all three buttons disabled.
                if (btnLogin.isEnabled) {
                    btnRefresh.isEnabled = true
                    btnTest?.isEnabled = true
                }
            }
        }
    }

    /**
     * Falls back to "android-tv" when ANDROID_ID is null, so all such devices send the same id.
     */
    internal fun deviceId(): String {
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "android-tv"
    }

    /**
     * Toggles all three buttons together. A null status leaves the current text unchanged.
     */
    private fun setLoginBusy(busy: Boolean, status: String? = null) {
        btnLogin.isEnabled = !busy
        btnRefresh.isEnabled = !busy
        btnTest?.isEnabled = !busy
        if (status != null) txtStatus.text = status
    }

    /** Teste gratis: gera lista teste no painel e entra direto. */
    private fun doFreeTrial() {
        // This check repeats the visibility rule in applyBrandingToUi, in case the button is
        // clicked before a config turns the trial off.
        if (!theme.testButtonEnabled) {
            txtStatus.text = "Teste desativado no painel."
            return
        }
        // The panel's trial provider wins; the typed provider is used only when the panel leaves
        // it blank.
        val providerCode = theme.testProviderCode.trim().ifBlank {
            inputProvider.text?.toString()?.trim().orEmpty()
        }
        if (providerCode.isBlank()) {
            txtStatus.text = "Provedor do teste nao configurado no painel."
            return
        }
        // Puts the chosen provider in the field, so it stays visible after a failure and is the
        // code that refreshConfig reads later.
        inputProvider.setText(providerCode)
        setLoginBusy(true, "Gerando teste gratis...")
        lifecycleScope.launch {
            try {
                val api = PanelApi()
                val fone = if (FormFactor.isPhone(this@MainActivity)) "mobile" else "tv"
                val trial = withContext(Dispatchers.IO) {
                    api.createTrial(providerCode, deviceId(), fone)
                }
                inputUsername.setText(trial.username)
                inputPassword.setText(trial.password)
                txtStatus.text = if (trial.message.isNotBlank()) trial.message else "Teste gerado. Entrando..."
                // The trial's expiry is passed as the fallback; completeLogin uses it only when
                // the login config has no expires_at.
                completeLogin(api, providerCode, trial.username, trial.password, trial.expiresAt)
            } catch (ex: Exception) {
                setLoginBusy(false, ex.message ?: "Falha ao gerar teste")
            }
        }
    }

    /**
     * The password is not trimmed, unlike the provider and username. Blank values are not checked
     * here and go to api.login unchanged.
     */
    private fun doLogin() {
        val providerCode = inputProvider.text?.toString()?.trim().orEmpty()
        val username = inputUsername.text?.toString()?.trim().orEmpty()
        val password = inputPassword.text?.toString().orEmpty()
        setLoginBusy(true, "Conectando ao painel...")
        lifecycleScope.launch {
            try {
                completeLogin(PanelApi(), providerCode, username, password)
            } catch (ex: Exception) {
                setLoginBusy(false, ex.message ?: "Falha no login")
            }
        }
    }

    /**
     * Throws on any failure so the caller's catch re-enables the buttons and shows the message. On
     * success it opens HomeActivity and finishes this activity.
     */
    private suspend fun completeLogin(
        api: PanelApi,
        providerCode: String,
        username: String,
        password: String,
        expiresHint: String = ""
    ) {
        val loginResult = withContext(Dispatchers.IO) {
            api.login(providerCode, username, password, deviceId())
        }
        // The theme is saved and applied even if validation below fails, so a rejected login still
        // updates the branding.
        theme.saveFromConfig(loginResult.config)
        applyBrandingToUi()
        // The session is written before validation, so every failure below must clear it.
        session.token = loginResult.token
        session.providerCode = providerCode
        session.username = username
        session.password = password
        session.loginMode = loginResult.providerLoginMode
        session.dnsBaseUrl = loginResult.dnsBaseUrl
        val configExpiry = loginResult.config.optString("expires_at")
        // If the config's expires_at is blank, the hint is used; doLogin passes "", so in that
        // case the expiry is stored empty.
        session.expiresAt = if (configExpiry.isNotBlank()) configExpiry else expiresHint

        if (loginResult.providerLoginMode.equals("bridge", ignoreCase = true)) {
            txtStatus.text = "Validando lista no provedor (bridge)..."
            // A failed bridge call clears the session and rethrows the original exception to the
            // caller.
            val bridgeStatus = runCatching {
                withContext(Dispatchers.IO) {
                    api.bridgeAccountStatus(loginResult.dnsBaseUrl, username, password)
                }
            }.onFailure { session.clear() }.getOrThrow()
            if (!bridgeStatus.ok) {
                session.clear()
                throw IllegalStateException(
                    bridgeStatus.message.ifBlank { "Usuario ou senha invalidos no provedor." }
                )
            }
            // A non-blank expiry from the provider replaces the one taken from the config.
            if (bridgeStatus.expiresAtRaw.isNotBlank()) session.expiresAt = bridgeStatus.expiresAtRaw
        } else {
            // Only the non-bridge path checks expiry here; bridge mode relies on api.bridgeAccountStatus.
            if (api.isExpiryPast(session.expiresAt)) {
                session.clear()
                throw IllegalStateException("Lista vencida. Renove seu acesso.")
            }
        }

        startActivity(Intent(this@MainActivity, HomeActivity::class.java))
        finish()
    }

    companion object {
        /**
         * The splash waits up to 3 s for the config and up to 6 s for the banner, then shows the
         * banner for 4 s.
         */
        private const val SPLASH_CONFIG_TIMEOUT_MS = 3000L
        private const val SPLASH_IMAGE_TIMEOUT_MS = 6000L
        private const val SPLASH_DURATION_MS = 4000L
    }
}
