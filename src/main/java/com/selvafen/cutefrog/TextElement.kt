/*
 * Writes a caption's content, color, style and nested transform to JSON and rebuilds a caption
 * from JSON.
 */
package com.selvafen.cutefrog

import org.json.JSONObject

data class TextElement(
    var content: String,
    var color: Int = 0xFF3B332B.toInt(),
    var style: Int = 0,
    var transform: Transform = Transform(y = 0.18f, scale = 0.11f)
) {
    fun toJson(): JSONObject = JSONObject().put("content", content).put("color", color).put("style", style).put("transform", transform.toJson())

    companion object {
        // Missing or blank content falls back to the default caption, and longer content is cut to
        // 20 characters after trimming. A missing transform is parsed from an empty object.
        fun fromJson(json: JSONObject): TextElement = TextElement(
            json.optString("content", "哈哈哈").trim().take(20).ifBlank { "哈哈哈" },
            json.optInt("color", 0xFF3B332B.toInt()),
            json.optInt("style", 0),
            Transform.fromJson(json.optJSONObject("transform") ?: JSONObject())
        )
    }
}
