/*
 * Launches the app on a fixed 360x640dp xhdpi screen with native graphics, so drawing produces
 * real pixels. It follows whatever activity the splash started, or stays on the splash if it
 * started none, and lets the network calls settle. It then draws the window into a bitmap, writes
 * target/start.png, and prints the screen's class and its visible texts.
 */
package com.galrelix

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start (README): launches the app as a device would, lets the splash run, prints the screen it reaches and writes its PNG. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp : AppTest() {
    @Test fun start() {
        val splash = splash()
        // peekNextStartedActivity leaves the intent queued, so follow can still consume it.
        val next = shadowOf(splash).peekNextStartedActivity()?.component?.className
        @Suppress("UNCHECKED_CAST")
        val screen = if (next == null) splash else follow(splash, Class.forName(next) as Class<Activity>)
        settle()
        val view = screen.window.decorView
        // The bitmap takes the laid-out size of the decor view; a zero size would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/start.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${screen.javaClass.simpleName}")
        texts(view).forEach { println("  $it") }
        println("PNG: $png")
    }
}
