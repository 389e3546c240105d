package com.zalvalor.eguide

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.zalvalor.eguide.AppDriver.launch
import com.zalvalor.eguide.AppDriver.launcherIntent
import com.zalvalor.eguide.AppDriver.nextStartedActivity
import com.zalvalor.eguide.AppDriver.settle
import com.zalvalor.eguide.AppDriver.texts
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app the way a launcher does, against the backend stand-in: the launcher activity, then
 * every screen it opens until none opens another. Prints each screen's name, title and texts, and
 * writes a screenshot of the last to target/screenshots/. Run by name (README), not in the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        println("Backend stand-in on ${AppDriver.backend.baseUrl}")
        var activity: Activity = launch(launcherIntent())
        settle()
        while (true) {
            show(activity)
            val next = nextStartedActivity() ?: break
            activity = launch(next)
            settle()
        }
        screenshot(activity)
    }

    private fun show(activity: Activity) {
        println("Screen: ${activity.javaClass.name}${if (activity.isFinishing) " (finished)" else ""}")
        println("  title: ${activity.title}")
        texts(activity.window.decorView).forEach { println("  text: $it") }
    }

    private fun screenshot(activity: Activity) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshots/${activity.javaClass.simpleName}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.path}")
    }
}
