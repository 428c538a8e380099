/*
 * Builds Android views and drawables in code, with sizes scaled by screen density and colours from
 * the palette. Buttons get a state-list background whose pressed, focused and disabled versions
 * are blended from the base fill. Their text colour turns grey when the button is disabled. Sizes
 * and margins are given in dp and converted with the display density.
 */
package com.selvafen.cutefrog

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Converts dp to pixels, truncating toward zero: 15 dp at density 2.75 gives 41 px.
 */
fun Context.dp(value: Int) = (value * resources.displayMetrics.density).toInt()

/**
 * The stroke is drawn only when a colour is given and the width is positive; otherwise the shape
 * has a fill only.
 */
fun roundedBackground(
    color: Int,
    radius: Float,
    strokeColor: Int? = null,
    strokeWidth: Int = 0,
) = GradientDrawable().apply {
    setColor(color)
    cornerRadius = radius
    if (strokeColor != null && strokeWidth > 0) setStroke(strokeWidth, strokeColor)
}

/**
 * Mixes each ARGB channel linearly, with the fraction clamped to 0..1; at .14, a base channel of
 * 100 and an overlay of 200 give 114.
 */
private fun blendColor(base: Int, overlay: Int, overlayFraction: Float): Int {
    val blend = overlayFraction.coerceIn(0f, 1f)
    fun channel(baseValue: Int, overlayValue: Int) =
        (baseValue * (1f - blend) + overlayValue * blend).toInt().coerceIn(0, 255)
    return Color.argb(
        channel(Color.alpha(base), Color.alpha(overlay)),
        channel(Color.red(base), Color.red(overlay)),
        channel(Color.green(base), Color.green(overlay)),
        channel(Color.blue(base), Color.blue(overlay)),
    )
}

fun interactiveRoundedBackground(
    color: Int,
    radius: Float,
    strokeColor: Int = UiPalette.STROKE,
    strokeWidth: Int,
): StateListDrawable {
    val pressed = blendColor(color, UiPalette.STRONG_STROKE, .14f)
    val focused = blendColor(color, Color.WHITE, .14f)
    val disabled = blendColor(color, Color.WHITE, .58f)
    val disabledStroke = blendColor(strokeColor, Color.WHITE, .45f)
    // A StateListDrawable uses the first entry that matches, so disabled must come before pressed
    // and focused, and the empty default set must come last.
    return StateListDrawable().apply {
        addState(
            intArrayOf(-android.R.attr.state_enabled),
            roundedBackground(disabled, radius, disabledStroke, strokeWidth),
        )
        addState(
            intArrayOf(android.R.attr.state_pressed),
            roundedBackground(pressed, radius, UiPalette.STRONG_STROKE, strokeWidth),
        )
        addState(
            intArrayOf(android.R.attr.state_focused),
            roundedBackground(focused, radius, UiPalette.STRONG_STROKE, strokeWidth),
        )
        addState(intArrayOf(), roundedBackground(color, radius, strokeColor, strokeWidth))
    }
}

fun Context.label(
    text: String,
    sizeSp: Float = 16f,
    color: Int = 0xFF3B332B.toInt(),
    bold: Boolean = false,
) = TextView(this).apply {
    this.text = text
    textSize = sizeSp
    setTextColor(color)
    includeFontPadding = false
    if (bold) setTypeface(typeface, Typeface.BOLD)
}

fun Context.actionButton(
    text: String,
    color: Int = UiPalette.PRIMARY,
    compact: Boolean = false,
) = Button(this).apply {
    this.text = text
    val tablet = ResponsiveLayout.isTablet(resources.configuration.smallestScreenWidthDp)
    // Tablets get 17 sp, or 14 when compact; phones get 15, or 13 when compact.
    textSize = if (tablet) if (compact) 14f else 17f else if (compact) 13f else 15f
    setTextColor(
        ColorStateList(
            arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
            intArrayOf(0xFF87939B.toInt(), UiPalette.BUTTON_TEXT),
        )
    )
    isAllCaps = false
    letterSpacing = .015f
    maxLines = 1
    ellipsize = TextUtils.TruncateAt.END
    minHeight =
        dp(if (tablet) if (compact) 42 else 50 else if (compact) 38 else 46)
    // Clears the View-level minimum so the TextView minHeight above is the only lower limit on
    // height.
    setMinimumHeight(0)
    // At least 1 px; at density 2 the product 2.3 truncates to 2.
    val strokeWidth = maxOf(1, (resources.displayMetrics.density * 1.15f).toInt())
    val strokeColor = if (color == UiPalette.PRIMARY)
        UiPalette.STRONG_STROKE else UiPalette.STROKE
    background =
        interactiveRoundedBackground(
            color,
            dp(14).toFloat(),
            strokeColor,
            strokeWidth,
        )
    elevation = dp(2).toFloat()
    isFocusable = true
    setPadding(dp(if (compact) 6 else 16), dp(6), dp(if (compact) 6 else 16), dp(6))
}

/**
 * Reuses existing margin params or creates LinearLayout params with match-parent width and
 * wrap-content height. It then sets the margins from dp values scaled by density and returns the
 * view for chaining.
 */
fun View.withMargins(
    left: Int = 0,
    top: Int = 0,
    right: Int = 0,
    bottom: Int = 0,
): View {
    val scale = resources.displayMetrics.density
    val lp = (layoutParams as? ViewGroup.MarginLayoutParams)
        ?: LinearLayout.LayoutParams(-1, -2)
    lp.setMargins(
        (left * scale).toInt(),
        (top * scale).toInt(),
        (right * scale).toInt(),
        (bottom * scale).toInt(),
    )
    layoutParams = lp
    return this
}

fun Context.sectionTitle(text: String) = label(text, 21f, bold = true).apply {
    gravity = Gravity.START
    setPadding(0, dp(8), 0, dp(8))
}
