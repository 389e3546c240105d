package com.zalvalor.eguide

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.view.menu.MenuBuilder
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.zalvalor.eguide.api.VolleySingleton
import com.zalvalor.eguide.backend.Backend
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.home.IntroDialogFragment
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch

/** Drives the app under Robolectric as a user would: starts screens, waits for the network, follows navigation. */
object AppDriver {
    val data = File("stubs/data")
    private var running: Backend? = null
    private var port = 0

    /**
     * The backend stand-in on 127.0.0.1 with stubs/data; the app's BASE_URL points at it. Once
     * stopped, it starts again on the same port when next asked for.
     */
    val backend: Backend
        get() = running ?: Backend(data, port).start().also {
            running = it
            port = it.port
            System.setProperty("eguide.base_url", it.baseUrl)
        }

    fun stopBackend() {
        running?.stop()
        running = null
    }

    /** Runs [block] while the backend holds its answers, as a slow network does, then lets them go. */
    fun <T> whileLoading(block: () -> T): T {
        val gate = CountDownLatch(1)
        backend.gate = gate
        try {
            return block()
        } finally {
            backend.gate = null
            gate.countDown()
        }
    }

    val app: MegApplication get() = RuntimeEnvironment.getApplication() as MegApplication

    /**
     * Runs the main looper, where Volley, AsyncTask and Room callbacks arrive, until [condition]
     * holds. The looper's clock moves on with real time, so delayed posts run too.
     */
    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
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

    /** Waits for the app to start another screen and returns its intent. */
    fun awaitStarted(): Intent {
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        return nextStartedActivity()!!
    }

    /** Waits for the app to start another screen and starts it. */
    fun <T : Activity> follow(): T = launch(awaitStarted())

    /** Waits for the terms that [home] opens and agrees to them. */
    fun agreeToTerms(home: HomeActivity) {
        val terms = awaitStarted()
        val disclaimer = launch<Activity>(terms)
        disclaimer.findViewById<View>(R.id.btnAgree).performClick()
        shadowOf(home).receiveResult(terms, shadowOf(disclaimer).resultCode, null)
    }

    /** Waits for the intro on [home] to be ready and taps Continue. */
    fun continueIntro(home: HomeActivity) {
        val button = { home.supportFragmentManager.findFragmentByTag(IntroDialogFragment.TAG)?.view?.findViewById<View>(R.id.btnContinue) }
        idleUntil { button()?.isEnabled == true }
        button()!!.performClick()
    }

    /** The launcher's intent, resolved from the manifest. */
    fun launcherIntent(): Intent {
        val context = RuntimeEnvironment.getApplication()
        val query = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val launcher = context.packageManager.queryIntentActivities(query, 0).single().activityInfo
        return Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(context, launcher.name)
    }

    /** Taps the row at [position] of a list, as a user does. */
    fun clickItem(list: ListView, position: Int) {
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
    }

    /** The texts of the visible views under [view]. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

/** A test of the app against the backend stand-in, each starting from a fresh install. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun startFresh() {
        AppDriver.backend.dataDir = AppDriver.data
        // The Volley singleton outlives the Application of the test before.
        VolleySingleton.instance = null
    }
}

/** The options menu of [activity], as its action bar builds it. */
fun Activity.optionsMenu(): Menu = MenuBuilder(this).also {
    onCreateOptionsMenu(it)
    onPrepareOptionsMenu(it)
}

/** Runs [block] off the main thread, as Room requires, and returns its result. */
fun <T> onWorker(block: () -> T): T {
    var result: Result<T>? = null
    Thread { result = runCatching(block) }.apply { start() }.join()
    return result!!.getOrThrow()
}
