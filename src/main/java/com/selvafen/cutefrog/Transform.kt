/*
 * Holds a position, scale and rotation as a value that can be written to and read from JSON. When
 * reading, any missing key gets the constructor default and every value is then clamped, so a
 * stored scale of 2.0 loads as 1.45.
 */
package com.selvafen.cutefrog

import org.json.JSONObject

data class Transform(var x: Float = .5f, var y: Float = .56f, var scale: Float = .72f, var rotation: Float = 0f) {
    /**
     * Writes all four fields as they are; only fromJson applies the range limits.
     */
    fun toJson() = JSONObject().put("x", x).put("y", y).put("scale", scale).put("rotation", rotation)
    companion object {
        fun fromJson(json: JSONObject) = sanitized(
            json.optDouble("x", .5).toFloat(),
            json.optDouble("y", .56).toFloat(),
            json.optDouble("scale", .72).toFloat(),
            json.optDouble("rotation", 0.0).toFloat()
        )

        // Clamps every value into its allowed range.
        internal fun sanitized(x: Float, y: Float, scale: Float, rotation: Float) = Transform(
            x.coerceIn(.04f, .96f),
            y.coerceIn(.04f, .96f),
            scale.coerceIn(.05f, 1.45f),
            rotation.coerceIn(-360f, 360f)
        )
    }
}
