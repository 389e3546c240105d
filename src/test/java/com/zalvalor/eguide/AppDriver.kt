package com.zalvalor.eguide

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalvalor.eguide.backend.Backend
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Drives the app under Robolectric as a user would: starts screens, waits for the network, follows navigation. */
object AppDriver {
    /** The backend stand-in on 127.0.0.1 with stubs/data, started once; the app's BASE_URL points at it. */
    val backend: Backend by lazy {
        Backend(File("stubs/data")).start().also { System.setProperty("eguide.base_url", it.baseUrl) }
    }

    val app: MegApplication get() = RuntimeEnvironment.getApplication() as MegApplication

    /** Runs the main looper, where Volley, AsyncTask and Room callbacks arrive, until [condition] holds. */
    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for the app" }
            Thread.sleep(10)
        }
    }

    /** Lets background work and its callbacks run for a while. */
    fun settle(ms: Long = 700) {
        val end = System.currentTimeMillis() + ms
        idleUntil { System.currentTimeMillis() > end }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> launch(intent: Intent): T =
            Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    fun nextStartedActivity(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Waits for the app to start another screen and starts it. */
    fun <T : Activity> follow(): T {
        var next: Intent? = null
        idleUntil { nextStartedActivity()?.also { next = it } != null }
        return launch(next!!)
    }

    /** The launcher's intent, resolved from the manifest. */
    fun launcherIntent(): Intent {
        val context = RuntimeEnvironment.getApplication()
        val query = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val launcher = context.packageManager.queryIntentActivities(query, 0).single().activityInfo
        return Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(context, launcher.name)
    }

    /** The texts of the visible views under [view]. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
