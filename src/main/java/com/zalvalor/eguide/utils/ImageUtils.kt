/*
 * Draws a square bitmap sized by the adaptive_icon_size dimension and filled with one color. The
 * given text is centered on it, in white when isDarkColor reports a dark background and black
 * otherwise.
 */
package com.zalvalor.eguide.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.annotation.ColorInt

import com.zalvalor.eguide.R

fun generateSimpleLauncherIcon(
    context: Context,
    text: String, @ColorInt
    backgroundColor: Int
): Bitmap {
    val canvasSize = context.resources.getDimensionPixelSize(R.dimen.adaptive_icon_size)
    val bitmap = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(backgroundColor)

    val textPaint = Paint()
    textPaint.color = if (backgroundColor.isDarkColor()) Color.WHITE else Color.BLACK
    textPaint.textAlign = Paint.Align.CENTER
    textPaint.textSize = context.resources.getDimension(R.dimen.adaptive_icon_font_size)
    textPaint.isAntiAlias = true
    val textX = canvas.width / 2f
    // Centers the glyphs vertically: with ascent -30 and descent 8, (8 + -30) / 2 = -11, so the
    // baseline sits 11 px below the middle.
    val textY = canvas.height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
    canvas.drawText(text, textX, textY, textPaint)
    return bitmap
}
