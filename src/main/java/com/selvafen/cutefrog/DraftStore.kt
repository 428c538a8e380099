/*
 * Keeps design drafts as one JSON array in private shared preferences, with an optional PNG
 * preview per draft in a drafts directory under the app files. list decodes and sorts the array,
 * and save, duplicate and delete each read it through list, change it, then write it back whole
 * through persist. The same preferences also hold the accepted agreement version, so clearAll
 * removes it while clearDrafts does not.
 */
package com.selvafen.cutefrog

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray

class DraftStore(private val context: Context) {
    companion object {
        const val AGREEMENT_VERSION = "2.3-2025-11-16-company-subject"
        private const val KEY_DRAFTS = "drafts_json"
        private const val KEY_AGREEMENT = "agreement_version"
    }

    private val preferences = context.getSharedPreferences("naiwa_local_data", Context.MODE_PRIVATE)
    private val draftDirectory = File(context.filesDir, "drafts").apply { mkdirs() }

    /**
     * Returns drafts newest-first by updatedAt; a missing key or an unreadable array yields an
     * empty list.
     */
    fun list(): List<DesignState> = runCatching {
        val raw = preferences.getString(KEY_DRAFTS, "[]") ?: "[]"
        val array = JSONArray(raw)
        val drafts = buildList {
            for (index in 0 until array.length()) {
                // Entries that fail to parse are skipped.
                runCatching { DesignState.fromJson(array.getJSONObject(index)) }
                    .getOrNull()
                    ?.let(::add)
            }
        }
        drafts.sortedByDescending { it.updatedAt }
    }.getOrDefault(emptyList())

    fun save(state: DesignState, preview: Bitmap? = null): DesignState {
        // The stored copy gets a fresh timestamp, so a re-saved draft sorts first in the next
        // list.
        val saved = state.deepCopy().apply { updatedAt = System.currentTimeMillis() }
        val drafts = list().toMutableList()
        val existing = drafts.indexOfFirst { it.id == saved.id }
        if (existing >= 0) drafts[existing] = saved else drafts.add(0, saved)
        // Keeps the first 100 in list order: with 100 stored, a new draft inserted at index 0
        // pushes the oldest one out.
        persist(drafts.take(100))
        preview?.let {
            FileOutputStream(previewFile(saved.id)).use { stream ->
                it.compress(Bitmap.CompressFormat.PNG, 92, stream)
            }
        }
        return saved
    }

    fun duplicate(state: DesignState): DesignState {
        // The preview is copied before save, which is passed no bitmap, so the duplicate keeps the
        // source image.
        val copy = state.deepCopy(newId = true)
        val sourcePreview = previewFile(state.id)
        if (sourcePreview.exists()) {
            val destination = previewFile(copy.id)
            sourcePreview.copyTo(destination, overwrite = true)
        }
        return save(copy)
    }

    fun delete(id: String) {
        persist(list().filterNot { it.id == id })
        previewFile(id).delete()
    }

    fun clearDrafts() {
        preferences.edit().remove(KEY_DRAFTS).apply()
        draftDirectory.listFiles()?.forEach(File::delete)
    }

    fun clearAll() {
        clearDrafts()
        // Also removes the accepted agreement version, since clear wipes every key in these
        // preferences.
        preferences.edit().clear().apply()
        File(context.cacheDir, "share").listFiles()?.forEach(File::delete)
    }

    fun previewFile(id: String): File {
        // Only letters, digits and '-' are kept so the id cannot escape the drafts directory.
        val safeId = id.filter { it.isLetterOrDigit() || it == '-' }
        return File(draftDirectory, "$safeId.png")
    }

    fun setAgreementAccepted(version: String) {
        preferences.edit().putString(KEY_AGREEMENT, version).apply()
    }

    fun acceptedAgreementVersion(): String? = preferences.getString(KEY_AGREEMENT, null)

    private fun persist(drafts: List<DesignState>) {
        val payload = JSONArray()
        drafts.forEach { payload.put(it.toJson()) }
        preferences.edit().putString(KEY_DRAFTS, payload.toString()).apply()
    }
}
