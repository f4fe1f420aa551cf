/*
 * Runs as one JUnit method under Robolectric. It gets the shared BackendStub first, so the server
 * is listening before MainActivity is built. It then advances the main looper, renders the decor
 * view off-screen into an ARGB bitmap, and writes that bitmap out as a PNG. The output path comes
 * from the guidewave.screenshot system property, or else target/start.png resolved against the
 * working directory.
 */
package com.pelranor.guidewave

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelranor.guidewave.stub.BackendStub
import com.pelranor.guidewave.ui.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on this machine (tools/start.sh): the backend stand-in from stubs/ on loopback,
 * MainActivity launched under Robolectric, its first screen saved as a PNG. Not a test: surefire's
 * default includes skip it; tools/start.sh names it.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val stub = BackendStub.shared()
        println("backend stand-in: ${stub.baseUrl}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets the stored-session check, navigation and the first frames settle.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(50) }
        val view = activity.window.decorView
        // The bitmap takes its size from the laid-out decor view, and createBitmap throws if
        // either side is zero, so the view must have been measured by setup and the looper rounds
        // before this point.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File(System.getProperty("guidewave.screenshot") ?: "target/start.png").absoluteFile
        out.parentFile?.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("first screen saved to $out")
    }
}
