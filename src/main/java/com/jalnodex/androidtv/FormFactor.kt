package com.jalnodex.androidtv

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.view.WindowManager

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Distingue Android TV de celular e ajusta orientação da tela e modo imersivo.
 */
object FormFactor {

    /**
     * Either signal is enough. If the UiModeManager is unavailable, only the leanback feature
     * decides.
     */
    fun isTelevision(context: Context): Boolean {
        val uiMode = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        if (uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) return true
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    /**
     * Every device that is not a TV counts as a phone, including tablets.
     */
    fun isPhone(context: Context): Boolean = !isTelevision(context)

    /** Login: TV em paisagem pelo sensor; celular em retrato pelo sensor. */
    fun applyLoginOrientation(activity: Activity) {
        activity.requestedOrientation = if (isTelevision(activity)) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
    }

    /** Demais telas: orientação livre conforme o sensor e a preferência do usuário. */
    fun applyProfileOrientation(activity: Activity, preferLandscapeOnPhone: Boolean = false) {
        // Follows the sensor in all four orientations, but still respects the user's rotation
        // lock.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    }

    /** Usa toda a tela no celular (vídeo e shell sob o recorte da câmera). */
    fun applyImmersivePhone(activity: Activity) {
        if (!isPhone(activity)) return
        // Lets content draw behind the system bars. Cutout mode exists only from API 28 (P), so
        // older devices skip it.
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity.window.attributes = activity.window.attributes.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        val insetsController = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
        // Swiping shows the hidden bars for a short time, and they then hide again by themselves.
        insetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /** Colunas da grade de pôsteres. */
    fun posterSpan(context: Context): Int = 5
}
