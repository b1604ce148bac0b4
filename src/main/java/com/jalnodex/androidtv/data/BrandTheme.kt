/*
 * Stores an app's brand texts, image URLs, update and support settings, and theme colors in a
 * private SharedPreferences file, and builds drawables for the home and login screens from those
 * colors. saveFromConfig reads a JSON config object, picks the first non-blank value among alias
 * keys, and writes it under a fixed preference key. The typed properties and color getters read
 * those keys back, falling back to built-in defaults when a key was never written. Colors are
 * stored as strings and only parsed when read, so a malformed stored value is accepted on save and
 * turns into white at display time.
 */
package com.jalnodex.androidtv.data

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.util.TypedValue
import org.json.JSONObject

/**
 * The Context is used only during construction, to open the preference file and read the screen
 * density, so instances made from different contexts still share the same stored values.
 */
class BrandTheme(context: Context) {

    /**
     * Every instance opens the same file by name, so a value written through one instance is seen
     * by reads through another.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("xplay_android_brand", Context.MODE_PRIVATE)
    /**
     * Captured once and used to turn corner radii given in dp into pixels; a later change to
     * display metrics is not picked up by an existing instance.
     */
    private val density: Float = context.resources.displayMetrics.density

    companion object {
        /**
         * Turns a color string into an Android ARGB int. Surrounding whitespace is ignored, and
         * blank input returns the fallback without attempting a parse.
         */
        fun parsePanelColor(raw: String, fallback: Int = Color.WHITE): Int {
            val s = raw.trim()
            if (s.isEmpty()) return fallback
            return try {
                // Any nine-character value that starts with '#' is read as RRGGBBAA and reordered
                // before parsing, never as Android's AARRGGBB. For example, "#11223344" becomes
                // "#44112233", which gives alpha 0x44 and RGB 0x112233.
                if (s.length == 9 && s.startsWith("#")) {
                    // Painel usa #RRGGBBAA; Android Color usa #AARRGGBB
                    val rgb = s.substring(1, 7)
                    val aa = s.substring(7, 9)
                    Color.parseColor("#$aa$rgb")
                } else {
                    // Other lengths are passed through unchanged, so a "#RRGGBB" value or a color
                    // name that Color.parseColor accepts still works.
                    Color.parseColor(s)
                }
            } catch (_: Exception) {
                // Color.parseColor throws IllegalArgumentException on unknown input, and this
                // catch maps it to the fallback.
                fallback
            }
        }


        /**
         * These are the preference names. They are separate from the JSON field names, which
         * saveFromConfig maps through alias lists.
         */
        private const val KEY_TITLE = "app_title"
        private const val KEY_LOGIN_INFO = "login_info_text"
        private const val KEY_LIVE = "home_live_text"
        private const val KEY_MOVIES = "home_movies_text"
        private const val KEY_SERIES = "home_series_text"
        private const val KEY_FAVORITES = "home_favorites_text"
        private const val KEY_CONTINUE = "home_continue_text"
        private const val KEY_RELOAD = "home_reload_text"
        private const val KEY_SETTINGS = "home_settings_text"
        private const val KEY_EXPIRY_PREFIX = "home_expiration_prefix"
        private const val KEY_LOGIN_BTN = "login_button_text"
        private const val KEY_LBL_PROVIDER = "login_provider_label"
        private const val KEY_LBL_USER = "login_user_label"
        private const val KEY_LBL_PASS = "login_password_label"
        private const val KEY_LOGO = "logo_url"
        private const val KEY_BG = "background_url"
        private const val KEY_HOME_BG = "home_background_url"

        private const val KEY_SPLASH = "startup_banner"
        private const val KEY_WHATSAPP = "support_whatsapp"
        private const val KEY_MIN_VERSION = "min_version"
        private const val KEY_MIN_BUILD = "min_build"
        private const val KEY_LATEST_VERSION = "latest_version"
        private const val KEY_FORCE_UPDATE = "force_update"
        private const val KEY_UPDATE_URL = "update_url"
        private const val KEY_UPDATE_MESSAGE = "update_message"
        private const val KEY_TEST_BUTTON = "test_button_enabled"
        private const val KEY_TEST_PROVIDER = "test_provider_code"

        private const val KEY_HOME_IDLE = "home_card_idle_color"
        private const val KEY_HOME_ACTIVE = "home_card_active_color"
        private const val KEY_HOME_ACTION_IDLE = "home_action_idle_color"
        private const val KEY_HOME_ACTION_ACTIVE = "home_action_active_color"
        private const val KEY_HOME_TEXT_IDLE = "home_text_idle_color"
        private const val KEY_HOME_TEXT_ACTIVE = "home_text_active_color"
        /**
         * The two home focus keys are never read. saveFromConfig only removes them, and the focus
         * colors come from constants further down.
         */
        private const val KEY_HOME_FOCUS_BORDER = "home_focus_border_color"
        private const val KEY_HOME_FOCUS_GLOW = "home_focus_glow_color"

        private const val KEY_LOGIN_PRIMARY = "login_button_primary_color"
        private const val KEY_LOGIN_SECONDARY = "login_button_secondary_color"
        private const val KEY_LOGIN_CARD_BORDER = "login_card_border_color"
        private const val KEY_LOGIN_FIELD_BORDER = "login_field_border_color"
        private const val KEY_LOGIN_FOCUS = "login_focus_border_color"
        private const val KEY_LOGIN_GLOW = "login_focus_glow_color"
        private const val KEY_LOGIN_FILL = "login_focus_fill_color"

        private const val KEY_PANEL_FILL = "panel_focus_fill_color"
        private const val KEY_PANEL_BORDER = "panel_focus_border_color"
        private const val KEY_PANEL_GLOW = "panel_focus_glow_color"
        private const val KEY_PANEL_IDLE = "panel_idle_color"
        private const val KEY_PANEL_TEXT_ACTIVE = "panel_text_active_color"
        private const val KEY_PANEL_TEXT_IDLE = "panel_text_idle_color"

        /**
         * Stores the first alias whose trimmed value is non-blank. If no alias has a value,
         * nothing is written and the previously stored text stays in place. A missing JSON key
         * reads as an empty string through optString, so it counts as absent.
         */
        private fun putText(json: JSONObject, theme: BrandTheme, key: String, vararg aliases: String) {
            for (alias in aliases) {
                val value = json.optString(alias).trim()
                if (value.isNotBlank()) {
                    theme.prefs.edit().putString(key, value).apply()
                    return
                }
            }
        }

        /** Salva o primeiro alias com valor; sem nenhum, salva o default. */
        private fun putColorPrefer(json: JSONObject, theme: BrandTheme, key: String, default: String, vararg aliases: String) {
            for (alias in aliases) {
                val value = json.optString(alias).trim()
                if (value.isNotBlank()) {
                    theme.prefs.edit().putString(key, value).apply()
                    return
                }
            }
            theme.prefs.edit().putString(key, default).apply()
        }

        /**
         * Unlike putText, this always writes, so a config that omits a color resets it to the
         * given default. The value is stored untrimmed, and parsePanelColor trims it later.
         */
        private fun putColor(json: JSONObject, theme: BrandTheme, key: String, alias: String, default: String) {
            val value = json.optString(alias).ifBlank { default }
            theme.prefs.edit().putString(key, value).apply()
        }
    }

    /**
     * Each text property returns its built-in default when the key is absent. The elvis covers the
     * nullable return type of getString. Setters use apply(), so later reads see the new value at
     * once while the disk write happens in the background.
     */
    var appTitle: String
        get() = prefs.getString(KEY_TITLE, "xPlay Pro") ?: "xPlay Pro"
        set(value) {
            prefs.edit().putString(KEY_TITLE, value).apply()
        }

    var loginInfoText: String
        get() = prefs.getString(KEY_LOGIN_INFO, "Entre com os dados da sua lista")
            ?: "Entre com os dados da sua lista"
        set(value) {
            prefs.edit().putString(KEY_LOGIN_INFO, value).apply()
        }

    var homeLiveText: String
        get() = prefs.getString(KEY_LIVE, "TV ao vivo") ?: "TV ao vivo"
        set(value) {
            prefs.edit().putString(KEY_LIVE, value).apply()
        }

    var homeMoviesText: String
        get() = prefs.getString(KEY_MOVIES, "Filmes") ?: "Filmes"
        set(value) {
            prefs.edit().putString(KEY_MOVIES, value).apply()
        }

    var homeSeriesText: String
        get() = prefs.getString(KEY_SERIES, "Series") ?: "Series"
        set(value) {
            prefs.edit().putString(KEY_SERIES, value).apply()
        }

    var homeFavoritesText: String
        get() = prefs.getString(KEY_FAVORITES, "Favoritos") ?: "Favoritos"
        set(value) {
            prefs.edit().putString(KEY_FAVORITES, value).apply()
        }

    var homeContinueText: String
        get() = prefs.getString(KEY_CONTINUE, "Continuar assistindo")
            ?: "Continuar assistindo"
        set(value) {
            prefs.edit().putString(KEY_CONTINUE, value).apply()
        }

    var homeReloadText: String
        get() = prefs.getString(KEY_RELOAD, "Recarregar") ?: "Recarregar"
        set(value) {
            prefs.edit().putString(KEY_RELOAD, value).apply()
        }

    var homeSettingsText: String
        get() = prefs.getString(KEY_SETTINGS, "Suporte e Renovacao")
            ?: "Suporte e Renovacao"
        set(value) {
            prefs.edit().putString(KEY_SETTINGS, value).apply()
        }

    var homeExpirationPrefix: String
        get() = prefs.getString(KEY_EXPIRY_PREFIX, "Vencimento da lista:")
            ?: "Vencimento da lista:"
        set(value) {
            prefs.edit().putString(KEY_EXPIRY_PREFIX, value).apply()
        }

    var loginButtonText: String
        get() = prefs.getString(KEY_LOGIN_BTN, "ENTRAR") ?: "ENTRAR"
        set(value) {
            prefs.edit().putString(KEY_LOGIN_BTN, value).apply()
        }

    var providerLabel: String
        get() = prefs.getString(KEY_LBL_PROVIDER, "Provedor") ?: "Provedor"
        set(value) {
            prefs.edit().putString(KEY_LBL_PROVIDER, value).apply()
        }

    var userLabel: String
        get() = prefs.getString(KEY_LBL_USER, "Usuario") ?: "Usuario"
        set(value) {
            prefs.edit().putString(KEY_LBL_USER, value).apply()
        }

    var passwordLabel: String
        get() = prefs.getString(KEY_LBL_PASS, "Senha") ?: "Senha"
        set(value) {
            prefs.edit().putString(KEY_LBL_PASS, value).apply()
        }

    /**
     * For URL and code properties, an empty string means nothing is configured.
     */
    var logoUrl: String
        get() = prefs.getString(KEY_LOGO, "").orEmpty()
        set(value) {
            prefs.edit().putString(KEY_LOGO, value).apply()
        }

    var backgroundUrl: String
        get() = prefs.getString(KEY_BG, "").orEmpty()
        set(value) {
            prefs.edit().putString(KEY_BG, value).apply()
        }

    /** Plano de fundo da Home (opcional). Vazio = herda [backgroundUrl]. */
    var homeBackgroundUrl: String
        get() = prefs.getString(KEY_HOME_BG, "").orEmpty()
        set(value) {
            prefs.edit().putString(KEY_HOME_BG, value).apply()
        }

    /** URL efetiva do fundo na Home: home_background_url se preenchido, senão background_url. */
    fun resolvedHomeBackgroundUrl(): String {
        // A home URL made only of whitespace counts as empty, so it falls back to the general
        // background. The result is always trimmed and is empty when neither URL is set.
        val h = homeBackgroundUrl.trim()
        if (h.isNotEmpty()) return h
        return backgroundUrl.trim()
    }

    var splashUrl: String
        get() = prefs.getString(KEY_SPLASH, "").orEmpty()
        set(value) {
            prefs.edit().putString(KEY_SPLASH, value).apply()
        }

    var supportWhatsapp: String
        get() = prefs.getString(KEY_WHATSAPP, "").orEmpty()
        set(value) {
            prefs.edit().putString(KEY_WHATSAPP, value).apply()
        }

    var minVersion: String
        get() = prefs.getString(KEY_MIN_VERSION, "").orEmpty()
        set(value) {
            prefs.edit().putString(KEY_MIN_VERSION, value).apply()
        }

    /**
     * Reads 0 when no value has been stored.
     */
    var minBuild: Int
        get() = prefs.getInt(KEY_MIN_BUILD, 0)
        set(value) {
            // Negative builds are clamped to 0, which keeps this setter consistent with
            // saveFromConfig.
            prefs.edit().putInt(KEY_MIN_BUILD, value.coerceAtLeast(0)).apply()
        }

    var latestVersion: String
        get() = prefs.getString(KEY_LATEST_VERSION, "").orEmpty()
        set(value) {
            prefs.edit().putString(KEY_LATEST_VERSION, value).apply()
        }

    var forceUpdate: Boolean
        get() = prefs.getBoolean(KEY_FORCE_UPDATE, false)
        set(value) {
            prefs.edit().putBoolean(KEY_FORCE_UPDATE, value).apply()
        }

    var updateUrl: String
        get() = prefs.getString(KEY_UPDATE_URL, "").orEmpty()
        set(value) {
            prefs.edit().putString(KEY_UPDATE_URL, value).apply()
        }

    var updateMessage: String
        get() = prefs.getString(KEY_UPDATE_MESSAGE, "").orEmpty()
        set(value) {
            prefs.edit().putString(KEY_UPDATE_MESSAGE, value).apply()
        }

    /** Se true, o botao de teste fica habilitado. */
    var testButtonEnabled: Boolean
        get() = prefs.getBoolean(KEY_TEST_BUTTON, false)
        set(value) {
            prefs.edit().putBoolean(KEY_TEST_BUTTON, value).apply()
        }

    /** Codigo de provedor usado pelo botao de teste. */
    var testProviderCode: String
        get() = prefs.getString(KEY_TEST_PROVIDER, "").orEmpty()
        set(value) {
            prefs.edit().putString(KEY_TEST_PROVIDER, value).apply()
        }

    /**
     * Cores dos botoes da home. Painel pode sobrescrever via brand.
     */
    fun homeCardIdle(): Int =
        color(KEY_HOME_IDLE, "#150606CC")

    /**
     * Like every configurable color getter, this parses the stored string through parsePanelColor.
     * The default string is used only when the key is missing, while a stored value that cannot be
     * parsed yields Color.WHITE.
     */
    fun homeCardActive(): Int =
        color(KEY_HOME_ACTIVE, "#7F0B0BFF")

    fun homeActionIdle(): Int =
        color(KEY_HOME_ACTION_IDLE, "#120505A6")

    fun homeActionActive(): Int =
        color(KEY_HOME_ACTION_ACTIVE, "#7F0B0BF2")

    fun homeTextIdle(): Int =
        color(KEY_HOME_TEXT_IDLE, "#E5E7EBFF")

    fun homeTextActive(): Int =
        color(KEY_HOME_TEXT_ACTIVE, "#FFFFFFFF")

    /** Borda base (contorno roxo/lavanda); brilho externo é [SoftBoxShadowDrawable]. */
    fun homeFocusBorder(): Int = Color.argb(0xE0, 0xA8, 0x6C, 0xFF)

    /**
     * The glow colors are constants and ignore stored preferences, which matches saveFromConfig
     * removing their keys.
     */
    fun homeFocusGlowInner(): Int = Color.argb(0x6E, 0x96, 0x64, 0xFF)

    fun homeFocusGlowOuter(): Int = Color.argb(0x37, 0x78, 0x46, 0xDC)

    /**
     * Fundo do card da home: preenchimento + contorno, conforme foco e tipo (card ou ação lateral).
     */
    fun homeCardBackground(focused: Boolean, side: Boolean = false, radiusDp: Float = 14f): GradientDrawable {
        // The side flag selects the action color pair and otherwise the card pair, and focus then
        // chooses between the active and idle color within that pair.
        val fill = if (side) {
            if (focused) homeActionActive() else homeActionIdle()
        } else {
            if (focused) homeCardActive() else homeCardIdle()
        }
        // Only the stroke color changes with focus, and the width stays at dp(1) in both states.
        val strokeColor = if (focused) {
            homeFocusBorder()
        } else {
            // Contorno azul claro, suave e translúcido mesmo sem foco.
            Color.argb(56, 129, 167, 255)
        }
        val stroke = dp(1)
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // The radius is converted with the context density. For example, the default 14dp at
            // density 2.0 gives a 28px corner.
            cornerRadius = radiusDp * density
            setColor(fill)
            setStroke(stroke, strokeColor)
        }
    }

    /**
     * The corner radius is converted to pixels here, while the inset is expected in pixels already
     * and is passed through untouched.
     */
    fun homeFocusGlowOverlay(radiusDp: Float, contentInsetPx: Int): SoftBoxShadowDrawable {
        return SoftBoxShadowDrawable(
            density = density,
            cornerRadiusPx = radiusDp * density,
            contentInsetPx = contentInsetPx,
            glowInner = homeFocusGlowInner(),
            glowOuter = homeFocusGlowOuter(),
        )
    }

    fun loginButtonPrimary(): Int =
        color(KEY_LOGIN_PRIMARY, "#951313F2")

    fun loginButtonSecondary(): Int =
        color(KEY_LOGIN_SECONDARY, "#0A1228C7")

    fun loginCardBorder(): Int = color(KEY_LOGIN_CARD_BORDER, "#FFFFFF1F")

    fun loginFieldBorder(): Int = color(KEY_LOGIN_FIELD_BORDER, "#FFFFFF24")

    fun loginFocusBorder(): Int = color(KEY_LOGIN_FOCUS, "#4BDDFFDB")

    fun loginFocusGlow(): Int = color(KEY_LOGIN_GLOW, "#4BDDFF21")

    fun loginFocusFill(): Int = color(KEY_LOGIN_FILL, "#133758D1")

    /** Cores de foco e repouso dos paineis. */
    fun panelFocusFill(): Int = color(KEY_PANEL_FILL, "#199AE02E")
    fun panelFocusBorder(): Int = color(KEY_PANEL_BORDER, "#199AE0F2")
    fun panelFocusGlow(): Int = color(KEY_PANEL_GLOW, "#199AE073")
    fun panelIdle(): Int = color(KEY_PANEL_IDLE, "#0A1228C7")
    fun panelTextActive(): Int = color(KEY_PANEL_TEXT_ACTIVE, "#FFFFFFF2")
    fun panelTextIdle(): Int = color(KEY_PANEL_TEXT_IDLE, "#E5E7EBD1")

    fun loginCardBackground(): GradientDrawable {
        // The gradient colors are fixed in code, and only the border color comes from preferences.
        return GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(Color.parseColor("#E6090E23"), Color.parseColor("#C7040713"))
        ).apply {
            cornerRadius = 26f * density
            setStroke(dp(1), loginCardBorder())
        }
    }

    fun loginFieldBackground(focused: Boolean): LayerDrawable {
        // Base row shape.
        val shape = GradientDrawable().apply {
            this.shape = GradientDrawable.RECTANGLE
            cornerRadius = 12f * density
            // The unfocused fill is a fixed color and cannot be configured, unlike the focused
            // fill.
            setColor(if (focused) loginFocusFill() else Color.argb(64, 19, 55, 88))
            // Focus doubles the border width and switches to the focus border color.
            setStroke(if (focused) dp(2) else dp(1), if (focused) loginFocusBorder() else loginFieldBorder())
        }
        // An unfocused row returns a single-layer LayerDrawable, so both states share the same
        // return type.
        if (!focused) return LayerDrawable(arrayOf(shape))

        // Soft outer glow ring (margin around the row).
        val glow = GradientDrawable().apply {
            this.shape = GradientDrawable.RECTANGLE
            cornerRadius = 14f * density
            setColor(loginFocusGlow())
        }
        // The glow layer fills the full bounds, and layer 1, the row shape, is inset 2dp on each
        // side. This leaves a 2dp band of glow showing around the row, for example 4px at density
        // 2.0.
        return LayerDrawable(arrayOf(glow, shape)).apply {
            setLayerInset(1, dp(2), dp(2), dp(2), dp(2))
        }
    }

    fun loginFieldSelector(): StateListDrawable {
        return StateListDrawable().apply {
            // StateListDrawable uses the first state set that matches, so the empty set that acts
            // as the default must be added last. Pressed gets the same focused look, and each
            // state builds its own drawable instance.
            addState(intArrayOf(android.R.attr.state_focused), loginFieldBackground(true))
            addState(intArrayOf(android.R.attr.state_pressed), loginFieldBackground(true))
            addState(intArrayOf(), loginFieldBackground(false))
        }
    }

    fun loginButtonBackground(primary: Boolean, focused: Boolean): LayerDrawable {
        val base = if (primary) {
            if (focused) loginButtonPrimary() else loginButtonPrimary()
        } else {
            if (focused) loginButtonSecondary() else loginButtonSecondary()
        }
        // Base button shape.
        val shape = GradientDrawable().apply {
            this.shape = GradientDrawable.RECTANGLE
            cornerRadius = 12f * density
            setColor(base)
            // A focused button gets a 3dp border instead of the 1dp border used by fields, and the
            // glow ring below is inset 2dp in the same way as loginFieldBackground.
            setStroke(if (focused) dp(3) else dp(1), if (focused) loginFocusBorder() else loginFieldBorder())
        }
        if (!focused) return LayerDrawable(arrayOf(shape))

        // Glow margin for focus.
        val glow = GradientDrawable().apply {
            this.shape = GradientDrawable.RECTANGLE
            cornerRadius = 14f * density
            setColor(loginFocusGlow())
        }
        return LayerDrawable(arrayOf(glow, shape)).apply {
            setLayerInset(1, dp(2), dp(2), dp(2), dp(2))
        }
    }

    fun loginButtonSelector(primary: Boolean): StateListDrawable {
        return StateListDrawable().apply {
            // The ordering works the same way as in loginFieldSelector: focused, then pressed,
            // then the catch-all empty state.
            addState(intArrayOf(android.R.attr.state_focused), loginButtonBackground(primary, true))
            addState(intArrayOf(android.R.attr.state_pressed), loginButtonBackground(primary, true))
            addState(intArrayOf(), loginButtonBackground(primary, false))
        }
    }

    /**
     * Applies a config object through many separate preference commits, not one transaction. Texts
     * keep their old values when they are absent from the config. Support and update fields are
     * overwritten, and become empty when absent. Colors are reset to their defaults when absent.
     */
    fun saveFromConfig(json: JSONObject) {
        // Alias order sets priority, so login_title_text wins over app_title when both are
        // non-blank.
        putText(json, this, KEY_TITLE, "login_title_text", "app_title")
        putText(json, this, KEY_LOGIN_INFO, "login_info_text", "app_subtitle")
        putText(json, this, KEY_LIVE, "home_live_text")
        putText(json, this, KEY_MOVIES, "home_movies_text")
        putText(json, this, KEY_SERIES, "home_series_text")
        putText(json, this, KEY_FAVORITES, "home_favorites_text")
        putText(json, this, KEY_CONTINUE, "home_continue_text")
        putText(json, this, KEY_RELOAD, "home_reload_text")
        putText(json, this, KEY_SETTINGS, "home_settings_text", "android_home_settings_text")
        putText(json, this, KEY_EXPIRY_PREFIX, "home_expiration_prefix")
        putText(json, this, KEY_LOGIN_BTN, "login_button_text")
        putText(json, this, KEY_LBL_PROVIDER, "login_provider_label")
        putText(json, this, KEY_LBL_USER, "login_user_label")
        putText(json, this, KEY_LBL_PASS, "login_password_label")

        // This field is always written, so a config without support_whatsapp clears any stored
        // value.
        prefs.edit()
            .putString(KEY_WHATSAPP, json.optString("support_whatsapp").trim())
            .apply()
        // These update and test fields are written together in one editor. A missing key stores an
        // empty string, 0 or false, which replaces the earlier value.
        prefs.edit()
            .putString(KEY_MIN_VERSION, json.optString("min_version").trim())
            .putInt(KEY_MIN_BUILD, json.optInt("min_build", 0).coerceAtLeast(0))
            .putString(KEY_LATEST_VERSION, json.optString("latest_version").trim())
            .putBoolean(
                KEY_FORCE_UPDATE,
                json.optBoolean("force_update", false)
                    || setOf("1", "true", "yes").contains(json.optString("force_update").trim()),
            )
            .putString(KEY_UPDATE_URL, json.optString("update_url").trim())
            .putString(KEY_UPDATE_MESSAGE, json.optString("update_message").trim())
            .putBoolean(
                KEY_TEST_BUTTON,
                json.optBoolean("test_button_enabled", false)
                    || json.optInt("test_button_enabled", 0) == 1
                    || setOf("1", "true", "yes").contains(json.optString("test_button_enabled").trim()),
            )
            .putString(KEY_TEST_PROVIDER, json.optString("test_provider_code").trim())
            .apply()

        // loading_logo_url is used only when logo_url is blank.
        putText(json, this, KEY_LOGO, "logo_url", "loading_logo_url")
        putText(json, this, KEY_BG, "background_url")
        // When home_background_url is blank, the home key receives background_url instead. If both
        // are blank, the previously stored home background is kept.
        putText(json, this, KEY_HOME_BG, "home_background_url", "background_url")
        // Testa android_startup_banner primeiro, depois os fallbacks.
        val splashUrl = sequenceOf(
            "android_startup_banner",
            "startup_banner",
            "startup_banner_url",
            "android_startup_banner_url",
        ).map { json.optString(it).trim() }.firstOrNull { it.isNotBlank() }
        // When none of the four keys has a value, an empty string is stored, which clears any
        // earlier splash URL. This differs from putText, which would keep the old value.
        prefs.edit().putString(KEY_SPLASH, splashUrl.orEmpty()).apply()

        // Each of these writes its default when the alias is blank, so every config fully
        // redefines the home card and action colors.
        putColor(json, this, KEY_HOME_IDLE, "home_card_idle_color", "#150606CC")
        putColor(json, this, KEY_HOME_ACTIVE, "home_card_active_color", "#7F0B0BFF")
        putColor(json, this, KEY_HOME_ACTION_IDLE, "home_action_idle_color", "#120505A6")
        putColor(json, this, KEY_HOME_ACTION_ACTIVE, "home_action_active_color", "#7F0B0BF2")
        putColor(json, this, KEY_HOME_TEXT_IDLE, "home_text_idle_color", "#E5E7EBFF")
        putColor(json, this, KEY_HOME_TEXT_ACTIVE, "home_text_active_color", "#FFFFFFFF")
        // Contorno da home é fixo no app.
        prefs.edit()
            .remove(KEY_HOME_FOCUS_BORDER)
            .remove(KEY_HOME_FOCUS_GLOW)
            .apply()

        // The login and panel colors follow the same reset-to-default rule as the home colors
        // above.
        putColor(json, this, KEY_LOGIN_PRIMARY, "login_button_primary_color", "#951313F2")
        putColor(json, this, KEY_LOGIN_SECONDARY, "login_button_secondary_color", "#0A1228C7")
        putColor(json, this, KEY_LOGIN_CARD_BORDER, "login_card_border_color", "#FFFFFF1F")
        putColor(json, this, KEY_LOGIN_FIELD_BORDER, "login_field_border_color", "#FFFFFF24")
        putColor(json, this, KEY_LOGIN_FOCUS, "login_focus_border_color", "#4BDDFFDB")
        putColor(json, this, KEY_LOGIN_GLOW, "login_focus_glow_color", "#4BDDFF21")
        putColor(json, this, KEY_LOGIN_FILL, "login_focus_fill_color", "#133758D1")
        putColor(json, this, KEY_PANEL_FILL, "panel_focus_fill_color", "#199AE02E")
        putColor(json, this, KEY_PANEL_BORDER, "panel_focus_border_color", "#199AE0F2")
        putColor(json, this, KEY_PANEL_GLOW, "panel_focus_glow_color", "#199AE073")
        putColor(json, this, KEY_PANEL_IDLE, "panel_idle_color", "#0A1228C7")
        putColor(json, this, KEY_PANEL_TEXT_ACTIVE, "panel_text_active_color", "#FFFFFFF2")
        putColor(json, this, KEY_PANEL_TEXT_IDLE, "panel_text_idle_color", "#E5E7EBD1")
    }

    /**
     * Converts using the system display metrics, not the density captured from the context. The
     * result is truncated and then raised to at least 1px, so at density 0.75, dp(1) gives 1
     * instead of 0.
     */
    private fun dp(value: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            Resources.getSystem().displayMetrics,
        ).toInt().coerceAtLeast(1)
    }

    /**
     * The default string is only used when the key is absent, and a stored value that fails to
     * parse falls back to white, not to that default.
     */
    private fun color(key: String, default: String): Int {
        val raw = prefs.getString(key, default) ?: default
        return parsePanelColor(raw, Color.WHITE)
    }
}
