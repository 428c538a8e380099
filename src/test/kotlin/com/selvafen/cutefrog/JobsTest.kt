/*
 * One test per job of the app, each run through MainActivity as a user runs it: clicking its
 * buttons and cards, touching the editor canvas, and reading back what the app stored or sent.
 */
package com.selvafen.cutefrog

import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

internal fun allViews(root: View): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { allViews(group.getChildAt(it)) } } ?: emptyList())

internal fun touch(view: View, action: Int, vararg points: Pair<Float, Float>) {
    val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
    val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second; pressure = 1f; size = 1f } }
    val now = SystemClock.uptimeMillis()
    val event = MotionEvent.obtain(now, now, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    view.dispatchTouchEvent(event)
    event.recycle()
}

/** Presses at `from`, moves to `to` and lifts, in canvas fractions. */
internal fun drag(view: View, from: Pair<Float, Float>, to: Pair<Float, Float>) {
    val start = from.first * view.width to from.second * view.height
    val end = to.first * view.width to to.second * view.height
    touch(view, MotionEvent.ACTION_DOWN, start)
    touch(view, MotionEvent.ACTION_MOVE, end)
    touch(view, MotionEvent.ACTION_UP, end)
}

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()
    private val store get() = DraftStore(activity)
    private val views get() = allViews(activity.window.decorView)
    private val canvas get() = views.filterIsInstance<EditorCanvasView>().single()

    private fun start(accept: Boolean = true): MainActivity {
        controller.setup()
        if (accept) agreement().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        return activity
    }

    private fun agreement() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun button(text: String) = views.filterIsInstance<Button>().first { it.text == text }

    private fun click(text: String) {
        button(text).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun cards() = views.filter { it is LinearLayout && it.childCount >= 2 && it.getChildAt(0) is ImageView }
        .map { it as LinearLayout }

    private fun cardTitles() = cards().map { (it.getChildAt(1) as TextView).text.toString() }

    private fun openFirstAvatar(): EditorCanvasView {
        cards().first().performClick()
        ShadowLooper.idleMainLooper()
        return canvas
    }

    @Test
    fun agreementGatesTheAppUntilAcceptedAndDecliningCloses() {
        start(accept = false)
        assertTrue(agreement().isShowing)
        assertTrue(views.none { it is Button && it.text == "头像" })
        agreement().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
        assertNull(store.acceptedAgreementVersion())

        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(DraftStore.AGREEMENT_VERSION, DraftStore(second).acceptedAgreementVersion())
        ShadowDialog.reset()
        val third = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(allViews(third.window.decorView).any { it is Button && it.text == "头像" })
    }

    @Test
    fun homeListsEachTypeInCatalogOrderAndACardOpensACopy() {
        start()
        assertEquals(WorkType.values().map { it.title }, views.filterIsInstance<Button>().take(3).map { it.text.toString() })
        assertEquals(TemplateCatalog.forType(WorkType.AVATAR).map { it.name }, cardTitles())
        assertEquals(2, (cards().first().parent as LinearLayout).childCount)
        click(WorkType.WALLPAPER.title)
        assertEquals(TemplateCatalog.forType(WorkType.WALLPAPER).map { it.name }, cardTitles())
        val template = TemplateCatalog.forType(WorkType.WALLPAPER).first().state
        cards().first().performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(template.copy(id = canvas.state.id, updatedAt = 0), canvas.state.copy(updatedAt = 0))
        assertNotEquals(template.id, canvas.state.id)
    }

    @Test
    @Config(qualifiers = "sw720dp-w1000dp-h800dp")
    fun tabletHomeUsesFourColumnsInBoundedWidth() {
        start()
        assertEquals(4, (cards().first().parent as LinearLayout).childCount)
        val content = cards().first().parent.parent.parent as View
        assertEquals(activity.dp(840), content.width)
    }

    @Test
    fun randomButtonOpensARandomExpression() {
        start()
        click("随机表情")
        assertEquals("RANDOM", canvas.state.templateId)
        assertEquals(WorkType.EXPRESSION, canvas.state.type)
    }

    @Test
    fun canvasGesturesSelectDragPinchAndCommitToHistory() {
        start()
        val view = openFirstAvatar()
        assertFalse(button("撤销").isEnabled)
        touch(view, MotionEvent.ACTION_DOWN, .8f * view.width to .27f * view.height)
        assertEquals(EditorCanvasView.SelectedKind.DECOR, view.selectedKind)
        assertTrue(button("删除").isEnabled)
        touch(view, MotionEvent.ACTION_UP, .8f * view.width to .27f * view.height)
        assertFalse(button("撤销").isEnabled)

        drag(view, .5f to .61f, .4f to .5f)
        assertEquals(EditorCanvasView.SelectedKind.CHARACTER, view.selectedKind)
        assertEquals(.4f, view.state.characterTransform.x, .01f)
        assertFalse(button("删除").isEnabled)
        assertTrue(button("撤销").isEnabled)

        val a = .4f * view.width to .5f * view.height
        touch(view, MotionEvent.ACTION_DOWN, a)
        touch(view, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), a, a.first + 50f to a.second)
        touch(view, MotionEvent.ACTION_MOVE, a, a.first to a.second + 100f)
        touch(view, MotionEvent.ACTION_UP, a)
        assertEquals(.67f * 2f, view.state.characterTransform.scale, .01f)
        assertEquals(90f, view.state.characterTransform.rotation, .5f)
        button("撤销").performClick()
        assertEquals(.67f, canvas.state.characterTransform.scale, .001f)

        val b = a.first + 100f to a.second
        touch(view, MotionEvent.ACTION_DOWN, a)
        touch(view, MotionEvent.ACTION_MOVE, b)
        touch(view, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), b, b.first + 50f to b.second)
        touch(view, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), b, b.first + 50f to b.second)
        touch(view, MotionEvent.ACTION_MOVE, b.first + 20f to b.second)
        assertEquals(.4f + 120f / view.width, view.state.characterTransform.x, .001f)
        touch(view, MotionEvent.ACTION_UP, b.first + 20f to b.second)
    }

    @Test
    fun renderErrorShowsAMessage() {
        start()
        store.save(DesignState(characterId = 99))
        click("我的草稿")
        click("打开")
        val root = activity.window.decorView
        root.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.width, root.height, android.graphics.Bitmap.Config.ARGB_8888)))
        ShadowLooper.idleMainLooper()
        assertEquals("预览暂时无法显示", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deleteRemovesTheSelectedTextOnlyAndIsUndoable() {
        start()
        val view = openFirstAvatar()
        drag(view, .5f to .61f, .5f to .61f)
        button("删除").performClick()
        assertEquals(1, view.state.texts.size)
        assertFalse(button("撤销").isEnabled)

        drag(view, .5f to .16f, .5f to .16f)
        assertEquals(EditorCanvasView.SelectedKind.TEXT, view.selectedKind)
        button("删除").performClick()
        assertEquals(0, view.state.texts.size)
        assertFalse(button("删除").isEnabled)
        button("撤销").performClick()
        assertEquals(1, view.state.texts.size)
    }

    @Test
    fun undoAndRedoStepThroughHistoryAndDisableWhenDone() {
        start()
        val view = openFirstAvatar()
        drag(view, .5f to .61f, .3f to .61f)
        click("撤销")
        assertEquals(.5f, view.state.characterTransform.x, .001f)
        assertFalse(button("撤销").isEnabled)
        assertTrue(button("重做").isEnabled)
        click("重做")
        assertEquals(.3f, view.state.characterTransform.x, .01f)
        assertFalse(button("重做").isEnabled)
        click("撤销")
        drag(view, .5f to .61f, .6f to .61f)
        assertFalse(button("重做").isEnabled)
    }

    @Test
    fun savingADraftTwiceKeepsOneEntryWithPreview() {
        start()
        val view = openFirstAvatar()
        click("存草稿")
        assertEquals("草稿已保存", ShadowToast.getTextOfLatestToast())
        drag(view, .5f to .61f, .3f to .61f)
        click("存草稿")
        val drafts = store.list()
        assertEquals(1, drafts.size)
        assertEquals(.3f, drafts.single().characterTransform.x, .01f)
        assertEquals(256, BitmapFactory.decodeFile(store.previewFile(drafts.single().id).path).width)
    }

    @Test
    fun draftsScreenListsOpensDuplicatesDeletesAndClears() {
        start()
        click("我的草稿")
        assertTrue(views.any { it is TextView && it.text == "还没有草稿" })
        val older = store.save(DesignState(type = WorkType.WALLPAPER, updatedAt = 1))
        Thread.sleep(2)
        store.save(DesignState(type = WorkType.EXPRESSION))
        activity.onBackPressed()
        click("我的草稿")
        assertEquals(listOf(WorkType.EXPRESSION.title, WorkType.WALLPAPER.title), cardTitles())
        assertEquals(2, (cards().first().parent as LinearLayout).childCount)
        click("复制")
        assertEquals(3, store.list().size)
        views.filterIsInstance<Button>().last { it.text == "删除" }.performClick()
        assertFalse(store.list().any { it.id == older.id })
        click("打开")
        assertEquals(WorkType.EXPRESSION, canvas.state.type)
        activity.onBackPressed()
        click("我的草稿")
        click("清空草稿")
        assertTrue(store.list().isEmpty())
        assertTrue(views.any { it is TextView && it.text == "还没有草稿" })
    }

    @Test
    fun saveToGalleryWritesAPngIntoTheAlbum() {
        start()
        openFirstAvatar()
        val resolver = shadowOf(activity.contentResolver)
        val written = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), written)
        click("存到相册")
        val values = resolver.insertStatements.single().contentValues
        assertEquals("Pictures/${ExportNaming.ALBUM_NAME}", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches(Regex("nwimg_头像_\\d{8}_\\d{6}\\.png")))
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.Images.Media.IS_PENDING))
        val image = BitmapFactory.decodeByteArray(written.toByteArray(), 0, written.size())
        assertEquals(WorkType.AVATAR.width, image.width)
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareSendsAReadableContentUriOfTheRenderedPng() {
        start()
        openFirstAvatar()
        click("分享")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val file = File(File(activity.cacheDir, "share"), uri.lastPathSegment!!)
        assertTrue(file.name.matches(Regex("nwimg_\\d+\\.png")))
        assertArrayEquals(file.readBytes(), activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        assertEquals("image/png", activity.contentResolver.getType(uri))
        activity.contentResolver.query(uri, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(file.name, it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(file.length(), it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
    }

    @Test
    fun clearAllDataWipesEverythingAndAsksForTheAgreementAgain() {
        start()
        openFirstAvatar()
        click("存草稿")
        click("分享")
        activity.onBackPressed()
        click("清除全部数据")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(store.list().isEmpty())
        assertNull(store.acceptedAgreementVersion())
        assertTrue(File(activity.cacheDir, "share").listFiles()!!.isEmpty())
        assertTrue(File(activity.filesDir, "drafts").listFiles()!!.isEmpty())
        assertTrue(agreement().isShowing)
        assertNotNull(agreement().getButton(AlertDialog.BUTTON_POSITIVE))
    }
}
