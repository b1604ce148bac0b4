/*
 * Draws a blurred glow stroke around a rounded rectangle inset from the drawable bounds. A wider,
 * fainter outer stroke is drawn first, and a narrower, brighter inner stroke is drawn on top of
 * it. All widths and blur radii scale with density. Alpha and color filter calls have no effect,
 * and the reported opacity is translucent.
 */
package com.jalnodex.androidtv.data

import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * Brilho roxo suave em volta de um retângulo arredondado, desenhado com BlurMaskFilter.
 */
class SoftBoxShadowDrawable(
    private val density: Float,
    private val cornerRadiusPx: Float,
    private val contentInsetPx: Int,
    private val glowInner: Int = Color.argb(110, 150, 100, 255),
    private val glowOuter: Int = Color.argb(55, 120, 70, 220)
) : Drawable() {

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    /**
     * New Paint objects with blur filters are built on every draw call.
     */
    override fun draw(canvas: Canvas) {
        val b = bounds
        val inset = contentInsetPx.toFloat()
        val rect = RectF(
            b.left + inset,
            b.top + inset,
            b.right - inset,
            b.bottom - inset
        )
        // Skips drawing when the inset uses up the bounds; for example, 20px-wide bounds with a
        // 10px inset give a width of 0.
        if (rect.width() <= 0f || rect.height() <= 0f) return

        val outer = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            // At density 2 this is a 12px stroke blurred over a 44px radius.
            strokeWidth = 6f * density
            color = glowOuter
            maskFilter = BlurMaskFilter(22f * density, BlurMaskFilter.Blur.NORMAL)
        }
        canvas.drawRoundRect(rect, cornerRadiusPx, cornerRadiusPx, outer)

        val inner = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            // At density 2 this is a 6px stroke blurred over a 24px radius, so it stays tighter
            // than the outer glow.
            strokeWidth = 3f * density
            color = glowInner
            maskFilter = BlurMaskFilter(12f * density, BlurMaskFilter.Blur.NORMAL)
        }
        canvas.drawRoundRect(rect, cornerRadiusPx, cornerRadiusPx, inner)
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
