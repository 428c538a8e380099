/*
 * Writes a decoration's shape id and nested transform to JSON and rebuilds a decoration from JSON.
 */
package com.selvafen.cutefrog

import org.json.JSONObject

data class DecorElement(var decorId: Int, var transform: Transform = Transform()) {
    fun toJson(): JSONObject = JSONObject().put("decorId", decorId).put("transform", transform.toJson())

    companion object {
        // A missing transform is parsed from an empty object, as for TextElement.
        fun fromJson(json: JSONObject): DecorElement = DecorElement(
            json.optInt("decorId", 1),
            Transform.fromJson(json.optJSONObject("transform") ?: JSONObject())
        )
    }
}
