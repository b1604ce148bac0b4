/*
 * Runs the home screen shown after login: five navigation cards open the hub screens, and three
 * side buttons reload panel data, show account and support details, or log out. onCreate sends
 * users without a stored session back to MainActivity; otherwise it binds views, focus routes and
 * clicks, paints the UI from BrandTheme and starts a background refresh. Every focus change goes
 * through paintCard, which recolors the view and moves a glow overlay, kept as a sibling view
 * behind the card, onto the focused card. refreshFromPanel stores fetched config and expiry in
 * BrandTheme and SessionStore and then repaints through applyBrandingToUi, which reads all text
 * and images from those two objects. On phones the stage is fitted to 16:9 once the root has been
 * measured.
 */
package com.jalnodex.androidtv

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import coil.load
import com.jalnodex.androidtv.data.BrandTheme
import com.jalnodex.androidtv.data.ContentCache
import com.jalnodex.androidtv.data.PanelApi
import com.jalnodex.androidtv.data.SessionStore
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeActivity : AppCompatActivity() {
    private lateinit var session: SessionStore
    private lateinit var theme: BrandTheme

    private lateinit var imgBackground: ImageView
    private lateinit var imgLogo: ImageView
    private lateinit var cardLive: LinearLayout
    private lateinit var cardMovies: LinearLayout
    private lateinit var cardSeries: LinearLayout
    private lateinit var cardFavorites: LinearLayout
    private lateinit var cardContinue: LinearLayout
    private lateinit var btnReload: TextView
    private lateinit var btnAccount: TextView
    private lateinit var btnLogout: TextView
    private lateinit var txtLive: TextView
    private lateinit var txtMovies: TextView
    private lateinit var txtSeries: TextView
    private lateinit var txtFavorites: TextView
    private lateinit var txtContinue: TextView
    private lateinit var txtStatus: TextView

    // Stroke externo aplicado em overlay não-clipado, fora do background dos cards principais.
    private val glowHosts = mutableMapOf<View, View>()
    /**
     * Keeps the update prompt to at most one per activity instance; it is set only when
     * AppUpdateGate.checkAndPrompt reports true, so later refreshes can still prompt if it
     * returned false.
     */
    private var updatePromptShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = SessionStore(applicationContext)
        theme = BrandTheme(applicationContext)
        FormFactor.applyProfileOrientation(this)
        FormFactor.applyImmersivePhone(this)

        // The session check comes before setContentView, so no layout is inflated and no lateinit
        // view is touched when the user is sent back to log in.
        if (!session.hasSession()) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_home)
        bindViews()
        bindFocusNavigation()
        bindClicks()
        applyBrandingToUi()
        // At this point the root usually has not been measured yet, so this call tends to return
        // early on its size check; the layout listener below repeats it.
        fitHomeStageToReference()

        // One-shot listener that removes itself on the first layout pass, then fits the stage with
        // real sizes and gives Live the initial focus, which in turn paints its focused state and
        // glow.
        findViewById<View>(R.id.homeStage).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                findViewById<View>(R.id.homeStage).viewTreeObserver.removeOnGlobalLayoutListener(this)
                fitHomeStageToReference()
                cardLive.requestFocus()
            }
        })
        refreshFromPanel()
    }

    /**
     * Letterboxes the stage to 16:9 inside the root on phones only. Example: a 2400x1080 root is
     * wider than 16:9, so the stage becomes 1920x1080; a 1080x1080 root gives 1080x607, and both
     * are centered.
     */
    private fun fitHomeStageToReference() {
        if (!FormFactor.isPhone(this)) return
        val root = findViewById<View>(R.id.homeRoot) ?: return
        val stage = findViewById<View>(R.id.homeStage) ?: return
        val rootW = root.width
        val rootH = root.height
        // Zero sizes mean the root is not laid out yet; the global layout listener calls this
        // again later.
        if (rootW <= 0 || rootH <= 0) return

        val ratio = 16f / 9f
        val stageW: Int
        val stageH: Int
        if (rootW.toFloat() / rootH > ratio) {
            stageH = rootH
            stageW = (rootH * ratio).toInt().coerceAtMost(rootW)
        } else {
            stageW = rootW
            stageH = (rootW / ratio).toInt().coerceAtMost(rootH)
        }

        // Reuses the stage's FrameLayout params when it has them and returns when the size already
        // matches, so no extra layout request is made.
        val lp = stage.layoutParams as? FrameLayout.LayoutParams
            ?: FrameLayout.LayoutParams(stageW, stageH)
        if (lp.width == stageW && lp.height == stageH) return
        lp.width = stageW
        lp.height = stageH
        lp.gravity = Gravity.CENTER
        stage.layoutParams = lp
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplied whenever the window regains focus, for example after a dialog or another
        // activity has been on top.
        if (hasFocus) FormFactor.applyImmersivePhone(this)
    }

    private fun bindViews() {
        imgBackground = findViewById(R.id.imgBackground)
        imgLogo = findViewById(R.id.imgLogo)
        cardLive = findViewById(R.id.cardLive)
        cardMovies = findViewById(R.id.cardMovies)
        cardSeries = findViewById(R.id.cardSeries)
        cardFavorites = findViewById(R.id.cardFavorites)
        cardContinue = findViewById(R.id.cardContinue)
        btnReload = findViewById(R.id.btnReload)
        btnAccount = findViewById(R.id.btnAccount)
        btnLogout = findViewById(R.id.btnLogout)
        txtLive = findViewById(R.id.txtLive)
        txtMovies = findViewById(R.id.txtMovies)
        txtSeries = findViewById(R.id.txtSeries)
        txtFavorites = findViewById(R.id.txtFavorites)
        txtContinue = findViewById(R.id.txtContinue)
        txtStatus = findViewById(R.id.txtStatus)
    }

    /**
     * Focus on any card or side button repaints it through paintCard; the side flag only selects
     * which background BrandTheme returns.
     */
    private fun bindFocusNavigation() {
        val cards = arrayOf(cardLive, cardMovies, cardSeries, cardFavorites, cardContinue)
        for (card in cards) {
            card.setOnFocusChangeListener { view, hasFocus ->
                paintCard(view, hasFocus, side = false)
            }
        }
        for (btn in arrayOf(btnReload, btnAccount, btnLogout)) {
            btn.setOnFocusChangeListener { view, hasFocus ->
                paintCard(view, hasFocus, side = true)
            }
        }

        // Topo: Ao Vivo, Filmes, Séries | rodapé: Favoritos, Continue
        cardLive.nextFocusRightId = R.id.cardMovies
        cardLive.nextFocusDownId = R.id.cardFavorites
        cardMovies.nextFocusLeftId = R.id.cardLive
        cardMovies.nextFocusRightId = R.id.cardSeries
        cardMovies.nextFocusDownId = R.id.cardFavorites
        cardSeries.nextFocusLeftId = R.id.cardMovies
        // The grid's right edge leads to the side column: Series goes to Reload and Continue goes
        // to Account, and the buttons point back left. Directions left unset fall back to
        // Android's default focus search.
        cardSeries.nextFocusRightId = R.id.btnReload
        cardSeries.nextFocusDownId = R.id.cardContinue
        cardFavorites.nextFocusUpId = R.id.cardMovies
        cardFavorites.nextFocusLeftId = R.id.cardLive
        cardFavorites.nextFocusRightId = R.id.cardContinue
        cardContinue.nextFocusUpId = R.id.cardSeries
        cardContinue.nextFocusLeftId = R.id.cardFavorites
        cardContinue.nextFocusRightId = R.id.btnAccount
        btnReload.nextFocusLeftId = R.id.cardSeries
        btnReload.nextFocusDownId = R.id.btnAccount
        btnAccount.nextFocusUpId = R.id.btnReload
        btnAccount.nextFocusDownId = R.id.btnLogout
        btnAccount.nextFocusLeftId = R.id.cardContinue
        btnLogout.nextFocusUpId = R.id.btnAccount
        btnLogout.nextFocusLeftId = R.id.cardContinue
    }

    private fun bindClicks() {
        cardLive.setOnClickListener { startActivity(Intent(this, LiveHubActivity::class.java)) }
        cardMovies.setOnClickListener { startActivity(Intent(this, MovieHubActivity::class.java)) }
        cardSeries.setOnClickListener { startActivity(Intent(this, SeriesHubActivity::class.java)) }
        cardFavorites.setOnClickListener { startActivity(Intent(this, FavoritesHubActivity::class.java)) }
        cardContinue.setOnClickListener { startActivity(Intent(this, ContinueHubActivity::class.java)) }
        btnReload.setOnClickListener { refreshFromPanel(showToast = true) }
        btnAccount.setOnClickListener { showAccountDialog() }
        btnLogout.setOnClickListener { logout() }
    }

    /**
     * Resets padding, elevation, layer type and overlay on every call, so repeated focus changes
     * never stack state. Corner radius in dp is 16 for Live, 12 for the side buttons and 14 for
     * the other cards.
     */
    private fun paintCard(view: View, focused: Boolean, side: Boolean) {
        val cornerDp = when (view.id) {
            R.id.cardLive -> 16f
            R.id.btnReload, R.id.btnAccount, R.id.btnLogout -> 12f
            else -> 14f
        }
        if (view.id == R.id.cardLive) {
            val padX = (8 * resources.displayMetrics.density).toInt()
            view.setPadding(padX, 0, padX, 0)
        } else {
            view.setPadding(0, 0, 0, 0)
        }
        view.elevation = 0f
        view.setLayerType(View.LAYER_TYPE_NONE, null)
        view.overlay.clear()
        view.background = theme.homeCardBackground(focused, side, cornerDp)
        val textColor = if (focused) theme.homeTextActive() else theme.homeTextIdle()
        // Navigation cards color their inner label view, while the side buttons are TextViews
        // themselves and are colored directly.
        when (view.id) {
            R.id.cardLive -> txtLive.setTextColor(textColor)
            R.id.cardMovies -> txtMovies.setTextColor(textColor)
            R.id.cardSeries -> txtSeries.setTextColor(textColor)
            R.id.cardFavorites -> txtFavorites.setTextColor(textColor)
            R.id.cardContinue -> txtContinue.setTextColor(textColor)
            R.id.btnReload, R.id.btnAccount, R.id.btnLogout -> (view as TextView).setTextColor(textColor)
        }
        // Only one glow stays visible: gaining focus hides every other host before showing this
        // card's own host, and losing focus hides just this card's host.
        if (focused) {
            // Esconde o glow dos demais cards antes de mostrar o do card focado
            glowHosts.forEach { (other, host) ->
                if (other !== view) hideGlow(host)
            }
            showGlow(view, ensureGlowHost(view), cornerDp)
        } else {
            glowHosts[view]?.let { hideGlow(it) }
        }
    }

    private fun hideGlow(host: View) {
        host.visibility = View.INVISIBLE
        host.background = null
        host.setLayerType(View.LAYER_TYPE_NONE, null)
    }

    /**
     * Creates a host lazily once per card and caches it in glowHosts. It is inserted at the card's
     * own index, so it draws beneath the card; coerceAtLeast guards the -1 index case. The
     * ConstraintLayout params assume the card's parent is a ConstraintLayout.
     */
    private fun ensureGlowHost(card: View): View {
        glowHosts[card]?.let { return it }
        val parent = card.parent as ViewGroup
        val host = View(this).apply {
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            visibility = View.INVISIBLE
            isClickable = false
            isFocusable = false
            setBackgroundColor(Color.TRANSPARENT)
        }
        parent.addView(host, parent.indexOfChild(card).coerceAtLeast(0), ConstraintLayout.LayoutParams(1, 1))
        glowHosts[card] = host
        return host
    }

    /**
     * Retries every 16 ms while the card has no size, for up to 40 attempts. A card still at (0,0)
     * is only deferred for the first 8 attempts, so a card that really sits at the origin still
     * gets its glow. After the last attempt it gives up without showing anything.
     */
    private fun showGlow(card: View, host: View, cornerDp: Float, attempt: Int = 0) {
        if (card.width <= 0 || card.height <= 0 || (card.left == 0 && card.top == 0 && attempt < 8)) {
            if (attempt < 40) {
                card.postDelayed({ showGlow(card, host, cornerDp, attempt + 1) }, 16)
            }
            return
        }
        // The retries run later, so focus may have moved on by now; in that case nothing is shown.
        if (!card.hasFocus()) return
        val parent = card.parent as? ViewGroup ?: return
        val expand = dp(24)
        val cardLocation = IntArray(2)
        val parentLocation = IntArray(2)
        card.getLocationInWindow(cardLocation)
        parent.getLocationInWindow(parentLocation)
        val left = cardLocation[0] - parentLocation[0]
        val top = cardLocation[1] - parentLocation[1]
        // The host extends the card by expand on each side. Example at density 2: expand is 48 px,
        // so a 300x200 card at (100,50) gets a 396x296 host with margins 52 and 2.
        val w = card.width + expand * 2
        val h = card.height + expand * 2
        val x = left - expand
        val y = top - expand
        val lp = host.layoutParams as? ConstraintLayout.LayoutParams
        // Nothing is rebuilt when the host is already visible with identical geometry.
        val same = host.visibility == View.VISIBLE && lp != null &&
            lp.width == w && lp.height == h &&
            lp.leftMargin == x && lp.topMargin == y
        if (same) return
        val layout = ConstraintLayout.LayoutParams(w, h).apply {
            leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            leftMargin = x
            topMargin = y
        }
        host.layoutParams = layout
        // While shown, the host draws in a software layer; hideGlow switches it back to no layer.
        host.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        host.background = theme.homeFocusGlowOverlay(cornerDp, expand)
        val hostIdx = parent.indexOfChild(host)
        val cardIdx = parent.indexOfChild(card)
        // Keeps the host before the card in child order so the glow stays beneath the card even if
        // views were added or reordered.
        if (hostIdx > cardIdx) {
            parent.removeView(host)
            parent.addView(host, cardIdx, host.layoutParams)
        }
        host.visibility = View.VISIBLE
        host.invalidate()
    }

    /**
     * Converts dp to pixels and clamps to at least 1 px, so a fractional result never becomes
     * zero.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt().coerceAtLeast(1)

    private fun applyBrandingToUi() {
        txtLive.text = theme.homeLiveText
        txtMovies.text = theme.homeMoviesText
        txtSeries.text = theme.homeSeriesText
        txtFavorites.text = theme.homeFavoritesText
        txtContinue.text = theme.homeContinueText
        btnReload.text = theme.homeReloadText
        btnAccount.text = theme.homeSettingsText
        // Expiry comes from SessionStore, so after a refresh this line shows the newly saved
        // value.
        txtStatus.text = buildExpiryLine(session.expiresAt)

        val bg = theme.resolvedHomeBackgroundUrl()
        if (bg.isNotBlank()) {
            imgBackground.load(bg) { crossfade(true) }
        }

        val logo = theme.logoUrl.trim()
        if (logo.isNotBlank()) {
            imgLogo.visibility = View.VISIBLE
            imgLogo.load(logo) { crossfade(true) }
        } else {
            // INVISIBLE rather than GONE, so the logo slot keeps its space when there is no logo
            // URL.
            imgLogo.visibility = View.INVISIBLE
        }

        val navCards = listOf(cardLive, cardMovies, cardSeries, cardFavorites, cardContinue)
        // Repaints with each view's current focus state so new theme colors and backgrounds apply
        // without waiting for a focus change.
        for (card in navCards) paintCard(card, card.isFocused, side = false)
        val sideBtns = listOf(btnReload, btnAccount, btnLogout)
        for (btn in sideBtns) paintCard(btn, btn.isFocused, side = true)
    }

    private fun refreshFromPanel(showToast: Boolean = false) {
        // The cache is cleared before the request, so it is empty even when the fetch fails.
        ContentCache.clear()
        lifecycleScope.launch {
            try {
                val api = PanelApi()
                val config = withContext(Dispatchers.IO) {
                    api.fetchAppConfig(session.token, session.providerCode)
                }
                theme.saveFromConfig(config)
                // The theme is saved first so the update gate and the later repaint both see the
                // new config.
                if (!updatePromptShown && AppUpdateGate.checkAndPrompt(this@HomeActivity, theme)) {
                    updatePromptShown = true
                }

                val expiresAt = withContext(Dispatchers.IO) {
                    // Bridge sessions with a DNS base URL ask the bridge for expiry; other
                    // sessions with a token read expires_at from fetchHome; otherwise the result
                    // is empty.
                    when {
                        session.isBridge && session.dnsBaseUrl.isNotBlank() ->
                            api.bridgeUserExpiry(session.dnsBaseUrl, session.username, session.password)
                        session.token.isNotBlank() ->
                            api.fetchHome(session.token).optString("expires_at")
                        else -> ""
                    }
                }
                // A blank result leaves the previously stored expiry untouched.
                if (expiresAt.isNotBlank()) {
                    session.expiresAt = expiresAt
                }
                applyBrandingToUi()
                if (showToast) Toast.makeText(this@HomeActivity, "Lista atualizada", Toast.LENGTH_SHORT).show()
            } catch (e: Throwable) {
                if (showToast) Toast.makeText(this@HomeActivity, e.message ?: "Falha ao atualizar", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showAccountDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_account_support, null)
        val txtInfo = view.findViewById<TextView>(R.id.txtAccountInfo)
        val txtHint = view.findViewById<TextView>(R.id.txtQrHint)
        val imgQr = view.findViewById<ImageView>(R.id.imgSupportQr)
        val txtEmpty = view.findViewById<TextView>(R.id.txtQrEmpty)

        txtInfo.text = buildString {
            appendLine("Provedor: ${session.providerCode}")
            appendLine("Usuario: ${session.username}")
            appendLine("Modo: ${session.loginMode.ifBlank { "-" }}")
            val exp = formatExpiryDate(session.expiresAt)
            if (exp.isNotBlank()) append("Vencimento: $exp")
        }

        // Only the digits of the configured support number are kept. With none, the dialog shows
        // the empty-state text instead of a QR code; otherwise it loads a QR image from a public
        // generator that encodes a chat link built from those digits, URL-encoded.
        val digits = theme.supportWhatsapp.filter(Char::isDigit)
        if (digits.isBlank()) {
            imgQr.visibility = View.GONE
            txtHint.visibility = View.GONE
            txtEmpty.visibility = View.VISIBLE
        } else {
            txtEmpty.visibility = View.GONE
            imgQr.visibility = View.VISIBLE
            txtHint.visibility = View.VISIBLE
            val qrUrl = "https://api.qrserver.com/v1/create-qr-code/?size=320x320&margin=12&data=" +
                URLEncoder.encode("https://wa.me/$digits", Charsets.UTF_8.name())
            imgQr.load(qrUrl)
        }

        // OK has no listener and just closes the dialog; the negative button runs the same logout
        // as the side button.
        AlertDialog.Builder(this)
            .setTitle(theme.homeSettingsText)
            .setView(view)
            .setPositiveButton("OK", null)
            .setNegativeButton("Sair") { _, _ -> logout() }
            .show()
    }

    /**
     * Clears both the cache and the session before returning to MainActivity, so the next onCreate
     * there finds no session; finish removes home from the back stack.
     */
    private fun logout() {
        ContentCache.clear()
        session.clear()
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * Returns an empty string when there is nothing to format, so the status line ends up blank
     * rather than showing a bare prefix.
     */
    private fun buildExpiryLine(raw: String): String {
        val formatted = formatExpiryDate(raw)
        if (formatted.isBlank()) return ""
        return "${theme.homeExpirationPrefix} $formatted"
    }

    /**
     * Checks run in order: empty or all-zero date-time gives "", lifetime keywords give a fixed
     * label, then epoch digits, then an ISO date, then dd/MM/yyyy; anything else is returned
     * trimmed.
     */
    private fun formatExpiryDate(value: String): String {
        val trimmed = value.trim()
        if (trimmed.isEmpty() || trimmed == "0000-00-00 00:00:00") return ""
        if (Regex("vital|lifetime|unlimited", RegexOption.IGNORE_CASE).containsMatchIn(trimmed)) {
            return "Vitalicio"
        }
        // Handles 10 to 13 digits by reading the first 10 as seconds, so millisecond values also
        // work. Example: 1700000000123 becomes 1700000000 seconds and is formatted as dd/MM/yyyy
        // in UTC. Values not above 1e9 fall through to the later checks.
        if (trimmed.matches(Regex("^\\d{10,13}$"))) {
            val seconds = trimmed.take(10).toLongOrNull() ?: return trimmed
            if (seconds > 1_000_000_000L) {
                val date = Date(seconds * 1000)
                return SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }.format(date)
            }
        }
        // A yyyy-MM-dd prefix is reordered to dd/MM/yyyy, and any time part after it is dropped.
        Regex("^(\\d{4})-(\\d{2})-(\\d{2})").find(trimmed)?.let { m ->
            return "${m.groupValues[3]}/${m.groupValues[2]}/${m.groupValues[1]}"
        }
        // A value that already starts with dd/MM/yyyy keeps just that prefix.
        Regex("^(\\d{2})/(\\d{2})/(\\d{4})").find(trimmed)?.let { m ->
            return m.value
        }
        return trimmed
    }
}
