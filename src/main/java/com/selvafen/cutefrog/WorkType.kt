/*
 * Lists the kinds of work, each with a display title and pixel dimensions.
 */
package com.selvafen.cutefrog

enum class WorkType(val title: String, val width: Int, val height: Int) {
    AVATAR("头像", 1024, 1024),
    EXPRESSION("大笑表情", 1024, 1024),
    WALLPAPER("手机壁纸", 1080, 2400),
}
