/*
 * Holds one design: its work type, the template it came from, the character, background and frame
 * ids, the character placement, and the decorations and captions drawn over it. deepCopy shares
 * no list or transform with the original, and toJson / fromJson carry every field, with missing
 * keys taking the constructor defaults.
 */
package com.selvafen.cutefrog

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

data class DesignState(
    val id: String = UUID.randomUUID().toString(),
    val type: WorkType = WorkType.AVATAR,
    var templateId: String = "",
    var characterId: Int = 1,
    var backgroundId: Int = 0,
    var frameId: Int = 0,
    var transparentBackground: Boolean = false,
    var characterTransform: Transform = Transform(),
    var decorations: MutableList<DecorElement> = mutableListOf(),
    var texts: MutableList<TextElement> = mutableListOf(),
    var updatedAt: Long = System.currentTimeMillis()
) {
    fun deepCopy(newId: Boolean = false): DesignState = copy(
        id = if (newId) UUID.randomUUID().toString() else id,
        characterTransform = characterTransform.copy(),
        decorations = decorations.map { it.copy(transform = it.transform.copy()) }.toMutableList(),
        texts = texts.map { it.copy(transform = it.transform.copy()) }.toMutableList()
    )

    fun toJson(): JSONObject = JSONObject().put("id", id).put("type", type.name).put("templateId", templateId)
        .put("characterId", characterId).put("backgroundId", backgroundId).put("frameId", frameId)
        .put("transparentBackground", transparentBackground).put("characterTransform", characterTransform.toJson())
        .put("decorations", JSONArray().apply { decorations.forEach { put(it.toJson()) } })
        .put("texts", JSONArray().apply { texts.forEach { put(it.toJson()) } })
        .put("updatedAt", updatedAt)

    companion object {
        // An unknown type name throws, so DraftStore skips that entry.
        fun fromJson(json: JSONObject): DesignState {
            val decorations = json.optJSONArray("decorations") ?: JSONArray()
            val texts = json.optJSONArray("texts") ?: JSONArray()
            return DesignState(
                id = json.optString("id").ifBlank { UUID.randomUUID().toString() },
                type = WorkType.valueOf(json.optString("type", WorkType.AVATAR.name)),
                templateId = json.optString("templateId", ""),
                characterId = json.optInt("characterId", 1),
                backgroundId = json.optInt("backgroundId", 0),
                frameId = json.optInt("frameId", 0),
                transparentBackground = json.optBoolean("transparentBackground", false),
                characterTransform = Transform.fromJson(json.optJSONObject("characterTransform") ?: JSONObject()),
                decorations = MutableList(decorations.length()) { DecorElement.fromJson(decorations.getJSONObject(it)) },
                texts = MutableList(texts.length()) { TextElement.fromJson(texts.getJSONObject(it)) },
                updatedAt = json.optLong("updatedAt", 0L)
            )
        }
    }
}
