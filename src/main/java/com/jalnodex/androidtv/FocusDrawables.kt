/*
 * Builds rounded-rectangle backgrounds for panel rows and posters from the theme's focus colours.
 * Every entry point goes through row, which picks fill, stroke and stroke width for each RowMode
 * and scales the radius by density. row then passes these to shape, which creates the
 * GradientDrawable. applyPanelRow sets one fixed look that callers must set again when focus
 * changes. panelRow and poster return a StateListDrawable that switches with view state by itself.
 */
package com.jalnodex.androidtv

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View

import com.jalnodex.androidtv.data.BrandTheme

object FocusDrawables {

    enum class RowMode { IDLE, CURRENT, FOCUSED }

    fun applyPanelRow(
        view: View,
        theme: BrandTheme,
        dp: Float,
        mode: RowMode,
        radiusDp: Float = 10f
    ) {
        view.background = row(theme, dp, mode, radiusDp)
    }

    fun panelRow(theme: BrandTheme, dp: Float, radiusDp: Float = 10f): StateListDrawable =
        StateListDrawable().apply {
            // State sets are matched in order, so focused and pressed both get the focused look.
            // The empty set added last catches every other state; added first, it would hide the
            // other two.
            addState(intArrayOf(android.R.attr.state_focused), row(theme, dp, RowMode.FOCUSED, radiusDp))
            addState(intArrayOf(android.R.attr.state_pressed), row(theme, dp, RowMode.FOCUSED, radiusDp))
            addState(intArrayOf(), row(theme, dp, RowMode.IDLE, radiusDp))
        }

    fun poster(theme: BrandTheme, dp: Float, radiusDp: Float = 8f): StateListDrawable =
        panelRow(theme, dp, radiusDp)

    private fun row(theme: BrandTheme, dp: Float, mode: RowMode, radiusDp: Float): GradientDrawable {
        // Radius in dp times density gives pixels, e.g. 12 dp at density 2.0 is 24 px.
        val r = radiusDp * dp
        return when (mode) {
            RowMode.FOCUSED -> shape(
                theme.panelFocusFill(),
                theme.panelFocusBorder(),
                2f * dp,
                r
            )
            RowMode.CURRENT -> {
                val fill = theme.panelFocusFill()
                // Keeps the focus fill's colour but scales its alpha by 0.55 and clamps it to
                // 0x18..0xA0, so alpha 0xFF gives 140 (0x8C). The border keeps the focus border's
                // RGB with alpha fixed at 0x82.
                shape(
                    Color.argb(
                        (Color.alpha(fill) * 0.55f).toInt().coerceIn(0x18, 0xA0),
                        Color.red(fill),
                        Color.green(fill),
                        Color.blue(fill)
                    ),
                    Color.argb(0x82, Color.red(theme.panelFocusBorder()), Color.green(theme.panelFocusBorder()), Color.blue(theme.panelFocusBorder())),
                    1f * dp,
                    r
                )
            }
            RowMode.IDLE -> shape(
                Color.TRANSPARENT,
                Color.argb(0x1C, 0x92, 0xA8, 0xD2),
                1f * dp,
                r
            )
        }
    }

    private fun shape(fill: Int, stroke: Int, strokeW: Float, radius: Float): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setColor(fill)
            // Stroke width is truncated to whole pixels with a minimum of 1, so 1 dp at density
            // 0.75 still draws a 1 px line.
            setStroke(strokeW.toInt().coerceAtLeast(1), stroke)
        }
}
