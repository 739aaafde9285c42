/*
 * The start command's host: Robolectric stands in for the Android TV. It starts the panel replacement
 * on loopback, points the app's halix.api setting at it, launches MainActivity as the TV launcher
 * would, lets the pairing request land, and saves the screen as target/halix-start.png.
 * Run by the README's start command (surefire with -Dtest=StartApp); the test command leaves it out.
 */
package com.ixsato.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.ixsato.tv.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val panel = PanelServer()
        System.setProperty("halix.api", panel.base)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(30) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val file = File("target/halix-start.png").absoluteFile
        file.outputStream().use { screen(activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved: $file")
        panel.stop()
    }
}

/** What the TV shows: the activity's window drawn into a bitmap. */
fun screen(activity: Activity): Bitmap {
    val view = activity.window.decorView
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}
