/*
 * Picks column counts and content width from screen dp, treating a smallest width of 600 or more
 * as a tablet.
 */
package com.selvafen.cutefrog

object ResponsiveLayout {
    const val TABLET_MIN_SMALLEST_WIDTH_DP = 600

    fun homeColumns(smallestWidthDp: Int, widthDp: Int): Int =
        if (isTablet(smallestWidthDp) && widthDp >= 900) 4 else 2

    fun galleryColumns(smallestWidthDp: Int, widthDp: Int): Int = when {
        !isTablet(smallestWidthDp) -> 2
        widthDp >= 1000 -> 4
        else -> 3
    }

    /**
     * Tablet example: width 1200 with max 840 gives 840; width 300 gives 320, the floor.
     */
    fun boundedContentWidthDp(
        smallestWidthDp: Int,
        widthDp: Int,
        maxWidthDp: Int
    ): Int = if (isTablet(smallestWidthDp)) minOf(maxWidthDp, (widthDp - 32).coerceAtLeast(320)) else widthDp

    fun isTablet(smallestWidthDp: Int): Boolean = smallestWidthDp >= TABLET_MIN_SMALLEST_WIDTH_DP
}
