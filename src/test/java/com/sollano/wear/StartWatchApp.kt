package com.sollano.wear

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test (the default run skips it by its name): launches WearMainActivity as
 * Android does on a round watch screen, saves the screen to target/watch-main.png and prints the
 * texts it shows. README: mvn -q test -Dtest=StartWatchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round-watch")
class StartWatchApp {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(WearMainActivity::class.java).setup().get()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/watch-main.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Main screen saved to ${png.absolutePath}; it shows:")
        textViews(root).map { it.text.toString() }.filter { it.isNotBlank() }.forEach { println("  $it") }
    }
}
