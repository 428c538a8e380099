/*
 * Decodes the character image for ids 1 to 8 from the app's drawables on first use and keeps it.
 * Any other id throws, which EditorCanvasView turns into its error panel.
 */
package com.selvafen.cutefrog

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

class CharacterRepository(private val context: Context) {
    private val images = listOf(
        R.drawable.character_1, R.drawable.character_2, R.drawable.character_3, R.drawable.character_4,
        R.drawable.character_5, R.drawable.character_6, R.drawable.character_7, R.drawable.character_8
    )
    private val decoded = mutableMapOf<Int, Bitmap>()

    fun get(characterId: Int): Bitmap = decoded.getOrPut(characterId) {
        val resource = images.getOrNull(characterId - 1) ?: throw IllegalArgumentException("没有角色 $characterId")
        BitmapFactory.decodeResource(context.resources, resource) ?: throw IllegalStateException("角色图片无法读取")
    }
}
