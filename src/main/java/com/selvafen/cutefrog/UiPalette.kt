/*
 * Holds shared, fully opaque ARGB colours; the button helpers take their fill, outlines and text
 * colour from PRIMARY, STROKE, STRONG_STROKE and BUTTON_TEXT.
 */
package com.selvafen.cutefrog

internal object UiPalette {
    const val PAGE = 0xFFF7FAFD.toInt()
    const val PRIMARY = 0xFF70B4E3.toInt()
    const val PRIMARY_LIGHT = 0xFFE2EFF8.toInt()
    const val PREVIEW = 0xFFDCECF9.toInt()
    const val LAVENDER = 0xFFE2D9F7.toInt()
    const val TAB_IDLE = 0xFFF4F8FB.toInt()
    const val STRIP = 0xFFF5F9FC.toInt()
    const val STROKE = 0xFFA8C5D8.toInt()
    const val STRONG_STROKE = 0xFF356B91.toInt()
    const val BUTTON_TEXT = 0xFF243746.toInt()
}
