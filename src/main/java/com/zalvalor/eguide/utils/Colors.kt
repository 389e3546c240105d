package com.zalvalor.eguide.utils

import android.graphics.Color
import android.support.annotation.ColorInt

/**
 * REC 601 luma constants
 * */
const val RED_LUMINANCE = 0.299F
const val GREEN_LUMINANCE = 0.587F
const val BLUE_LUMINANCE = 0.114F

const val MASK_COLOR = 0x00ffffff
/**
 * 0xff000000 does not fit in an Int literal, so toInt() yields the negative Int holding just the
 * alpha bits.
 */
const val MASK_ALPHA = 0xff000000.toInt()

/** Safe conversion of a string to color to avoid crashes in case of invalid color string */
@ColorInt
fun String.parseColor(): Int? {
    // Unknown or malformed strings make Color.parseColor throw, and the caller gets null instead.
    return try {
        Color.parseColor(this)
    } catch (e: RuntimeException) {
        null
    }
}

/**
 * Returns color int as a hex-string, defaults to transparent color "#AARRGGBB".
 * Use [transparency] to define whether to include alpha channel in color string.
 **/
fun Int.toColorString(transparency: Boolean = true): String {
    val mask: Int = if (transparency) 0xffffffff.toInt() else MASK_COLOR
    // 0xFF0000FF gives "#ff0000ff", or "#0000ff" without transparency. Padding keeps leading
    // zeros.
    return "#" + Integer.toHexString(this and mask).padStart(if (transparency) 8 else 6, '0')
}

/** Decomposes a color to red, green, blue components */
fun Int.toColorRGB(): Triple<Int, Int, Int> {
    return Triple(Color.red(this), Color.green(this), Color.blue(this))
}

/** Returns the luminance value of a color using REC 601 */
fun Int.getColorLuminance(): Float {
    // Alpha is ignored. The result lies in 0..1, e.g. white gives 1.0 and black gives 0.0.
    return (Color.red(this) * RED_LUMINANCE +
            Color.green(this) * GREEN_LUMINANCE +
            Color.blue(this) * BLUE_LUMINANCE) / 255F
}

/** Returns whether a color is considered dark */
fun Int.isDarkColor(): Boolean = getColorLuminance() < 0.5

/** Returns whether a color is considered light */
fun Int.isLightColor(): Boolean = !isDarkColor()

/** Changes the luminance of a color value.
 * Returns a light(er) or dark(er) variation depending on the given delta value.
 */
@ColorInt
fun Int.changeColorLuminance(delta: Float): Int {
    val hsv = FloatArray(3)
    Color.RGBToHSV(
            Color.red(this),
            Color.green(this),
            Color.blue(this),
            hsv
    )
    // Brightness is clamped to 0..1, e.g. 0.9 + 0.3 gives 1.0. The result is always fully opaque.
    hsv[2] = Math.max(Math.min(hsv[2] + delta, 1.0F), 0.0F)
    return Color.HSVToColor(hsv)
}

fun Int.setColorOpacity(opacity: Int): Int {
    // Opacity should be 0..255, since higher bits are shifted out. For example, 0x80 on 0xFF112233
    // gives 0x80112233.
    return (opacity shl 24) or (this and MASK_COLOR)
}
