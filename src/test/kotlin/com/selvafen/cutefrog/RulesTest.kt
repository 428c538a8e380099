/*
 * The rules the jobs rest on: what DraftStore keeps and skips, deepCopy and UndoHistory's limits,
 * EditorCanvasView's gesture rules, and what ShareImageProvider serves or refuses.
 */
package com.selvafen.cutefrog

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Checks the app's persistence and editing rules against a real Robolectric application context.
 * It covers the DraftStore round trip and its ordering, deepCopy independence, the UndoHistory
 * limit, canvas hit-testing and gesture commits, and which files the share provider will open. The
 * draft tests all use one store, and list() reads whatever is in its preferences. The canvas test
 * builds its view through laidOutCanvas, so touch coordinates fall inside a measured 500 by 500
 * layout.
 */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context = RuntimeEnvironment.getApplication() as Context
    private val store = DraftStore(context)

    /**
     * Several values start out of range: character x is -1 and scale is 2, and the decoration's
     * rotation is 400. The deepCopy test compares the original against a second call to this
     * helper, so the helper must build equal values every time.
     */
    private fun design() = DesignState(
        type = WorkType.EXPRESSION,
        characterTransform = Transform(x = -1f, scale = 2f),
        decorations = mutableListOf(DecorElement(3, Transform(.5f, .5f, .2f, 400f))),
        texts = mutableListOf(TextElement("好耶", style = 1, transform = Transform(.5f, .5f, .1f)))
    )

    @Test
    fun draftRoundTripsWithClampedTransformsAndSkipsUnreadableEntries() {
        val saved = store.save(design())
        // The stored draft comes back clamped: x goes from -1 to .04, scale from 2 to 1.45, and
        // the decoration's rotation from 400 to 360.
        val expected = saved.deepCopy().apply {
            characterTransform = Transform(x = .04f, scale = 1.45f)
            decorations[0].transform.rotation = 360f
        }
        assertEquals(listOf(expected), store.list())

        // This writes an entry with an unknown type straight into the store's own preferences key.
        // list() must skip that entry and still return the one valid draft.
        val preferences = context.getSharedPreferences("naiwa_local_data", Context.MODE_PRIVATE)
        val raw = JSONArray(preferences.getString("drafts_json", "[]")).put(JSONObject().put("type", "NOPE"))
        preferences.edit().putString("drafts_json", raw.toString()).commit()
        assertEquals(listOf(expected), store.list())
    }

    @Test
    fun deepCopySharesNothingAndCanTakeANewId() {
        val original = design()
        val copy = original.deepCopy()
        copy.characterTransform.x = .9f
        copy.decorations[0].transform.x = .9f
        copy.texts[0].transform.x = .9f
        copy.texts.add(TextElement("多"))
        // The copy's nested transforms and text list have been changed, yet the original must
        // still equal a fresh design(). Only id and updatedAt are taken from the original, because
        // those differ on each build.
        assertEquals(design().copy(id = original.id, updatedAt = original.updatedAt), original)
        assertEquals(original.id, copy.id)
        assertNotEquals(original.id, original.deepCopy(newId = true).id)
    }

    @Test
    fun undoHistoryKeepsTwentyStepsAndANewCommitClearsRedo() {
        // The history starts at frame 0 and takes 25 commits. Undoing until null yields 24 down to
        // 5, which is twenty steps, so frames 0 to 4 are dropped.
        val history = UndoHistory(DesignState(frameId = 0))
        (1..25).forEach { history.commit(DesignState(frameId = it)) }
        val undone = generateSequence { history.undo() }.map { it.frameId }.toList()
        assertEquals((24 downTo 5).toList(), undone)
        assertFalse(history.canUndo())
        assertTrue(history.canRedo())
        history.commit(DesignState(frameId = 99))
        assertFalse(history.canRedo())
        assertNull(history.redo())
    }

    @Test
    fun reSavedDraftSortsFirstAndADuplicateKeepsThePreviewUnderANewId() {
        val first = store.save(DesignState(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        // The short sleeps give each save a later time, so the newest-first order checked below
        // cannot come from a tie.
        Thread.sleep(2)
        val second = store.save(DesignState())
        Thread.sleep(2)
        // Saving first again moves it ahead of second.
        store.save(first)
        assertEquals(listOf(first.id, second.id), store.list().map { it.id })

        Thread.sleep(2)
        // The duplicate gets a new id and goes to the front. Its preview file is byte-for-byte the
        // 8 by 8 preview saved with first.
        val copy = store.duplicate(first)
        assertNotEquals(first.id, copy.id)
        assertEquals(listOf(copy.id, first.id, second.id), store.list().map { it.id })
        assertEquals(store.previewFile(first.id).readBytes().toList(), store.previewFile(copy.id).readBytes().toList())
    }

    private fun laidOutCanvas(state: DesignState): EditorCanvasView {
        val view = EditorCanvasView(context).apply { setDesignState(state) }
        val parent = FrameLayout(context).apply { addView(view) }
        // An exact 500 by 500 layout means a fraction maps to pixels at 500 times its value; for
        // example, .5 lands at 250.
        parent.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY))
        parent.layout(0, 0, 500, 500)
        return view
    }

    @Test
    fun canvasSelectsTopmostItemClampsMovesAndCommitsOnlyRealChanges() {
        // At the centre the text, decoration and character overlap, so the first tap must pick the
        // topmost one, the text. Lower points then reach only the decoration, then only the
        // character, and the corner point hits nothing and clears the selection.
        val view = laidOutCanvas(design().apply { characterTransform = Transform(.5f, .5f, .8f) })
        val commits = mutableListOf<DesignState>()
        view.onGestureCommitted = { commits.add(it) }

        drag(view, .5f to .5f, .5f to .5f)
        assertEquals(EditorCanvasView.SelectedKind.TEXT, view.selectedKind)
        drag(view, .5f to .62f, .5f to .62f)
        assertEquals(EditorCanvasView.SelectedKind.DECOR, view.selectedKind)
        drag(view, .5f to .8f, .55f to .85f)
        assertEquals(EditorCanvasView.SelectedKind.CHARACTER, view.selectedKind)
        drag(view, .02f to .02f, .02f to .02f)
        assertEquals(EditorCanvasView.SelectedKind.NONE, view.selectedKind)
        // Of these four gestures only the third moves anything, so exactly one commit is recorded.
        assertEquals(1, commits.size)

        // The drag ends far outside the view, and the character's position is clamped to .96 and
        // .04.
        drag(view, .55f to .85f, 2f to -1f)
        assertEquals(Transform(.96f, .04f, .8f), view.state.characterTransform)
        touch(view, MotionEvent.ACTION_DOWN, 480f to 20f)
        // The second finger starts 10 pixels from the first and moves to 300 pixels apart. That is
        // a thirtyfold spread, but the scale stops at 1.45.
        touch(view, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 480f to 20f, 470f to 20f)
        touch(view, MotionEvent.ACTION_MOVE, 480f to 20f, 180f to 20f)
        touch(view, MotionEvent.ACTION_UP, 480f to 20f)
        assertEquals(1.45f, view.state.characterTransform.scale)

        // The touch moves away and comes back to where it started, so there is no net change. The
        // count stays at 3: the drag and the pinch make two new commits and this gesture makes
        // none.
        touch(view, MotionEvent.ACTION_DOWN, 480f to 20f)
        touch(view, MotionEvent.ACTION_MOVE, 300f to 300f)
        touch(view, MotionEvent.ACTION_MOVE, 480f to 20f)
        touch(view, MotionEvent.ACTION_UP, 480f to 20f)
        assertEquals(3, commits.size)
    }

    @Test
    fun shareProviderServesOnlyExistingShareFilesReadOnly() {
        val resolver = context.contentResolver
        val folder = File(context.cacheDir, "share").apply { mkdirs() }
        File(folder, "a.jpg").writeBytes(byteArrayOf(1, 2, 3))
        // This file sits in cacheDir beside the share folder, so a path that escapes the folder
        // would reach it.
        File(context.cacheDir, "outside.png").writeBytes(byteArrayOf(1))
        fun uri(name: String) = Uri.parse("content://${context.packageName}.share/$name")

        assertEquals("image/jpeg", resolver.getType(uri("a.jpg")))
        assertEquals(3, resolver.openInputStream(uri("a.jpg"))!!.use { it.readBytes() }.size)
        // The provider allows reads only, so opening the file for writing throws.
        assertThrows(FileNotFoundException::class.java) { resolver.openOutputStream(uri("a.jpg")) }
        // A parent reference, an encoded slash that escapes the folder, an encoded space and a
        // missing name are each refused with FileNotFoundException.
        listOf("..", "..%2Foutside.png", "a%20b.png", "missing.png").forEach { name ->
            assertThrows(name, FileNotFoundException::class.java) { resolver.openInputStream(uri(name)) }
        }
        // The query returns only the requested columns, in the requested order. SIZE holds the
        // file's 3 bytes, and an unknown column comes back null.
        resolver.query(uri("a.jpg"), arrayOf(OpenableColumns.SIZE, "other"), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(listOf(OpenableColumns.SIZE, "other"), it.columnNames.toList())
            assertEquals(3L, it.getLong(0))
            assertTrue(it.isNull(1))
        }
    }
}
