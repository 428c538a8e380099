/*
 * Starts the app as its host would: MainActivity launched in Robolectric, the agreement accepted
 * through its dialog, then a PNG of the home screen and of the editor saved to target/, copied
 * from the window's hardware-rendered pixels.
 * Run with: mvn -B test -Dtest=AppLauncher
 */
package com.selvafen.cutefrog

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xxhdpi")
class AppLauncher {
    @Test
    fun launch() {
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        snapshot(activity, "home")
        generateSequence(listOf(activity.window.decorView)) { views ->
            views.flatMap { (it as? ViewGroup)?.let { group -> List(group.childCount, group::getChildAt) } ?: emptyList() }.ifEmpty { null }
        }.flatten().first { it.hasOnClickListeners() && it !is android.widget.Button }.performClick()
        ShadowLooper.idleMainLooper()
        snapshot(activity, "editor")
    }

    private fun snapshot(activity: Activity, name: String) {
        val root: View = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(activity.window, bitmap, { check(it == PixelCopy.SUCCESS) }, Handler(Looper.getMainLooper()))
        ShadowLooper.idleMainLooper()
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved target/$name.png")
    }
}
