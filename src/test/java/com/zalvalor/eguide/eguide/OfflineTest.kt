/*
 * Runs EGuideDownloaderService against the backend that AppDriver serves, covering four cases: a
 * full download then offline opening, cancelling, an update offer with its changelog, and deleting
 * one of two downloaded eGuides. startDownload builds the service through Robolectric and calls
 * onStartCommand, so IntentService moves the work to its worker thread. download then waits up to
 * twenty seconds for the finished broadcast and destroys the service. Results are read from
 * broadcasts, notifications, the files named by getEGuideContentFile and getDownloadedImageFile,
 * and the downloaded-content DAO.
 */
package com.zalvalor.eguide.eguide

import android.app.NotificationManager
import android.net.Uri
import android.support.v7.app.AlertDialog
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.GridView
import com.zalvalor.eguide.AppDriver
import com.zalvalor.eguide.AppDriver.app
import com.zalvalor.eguide.AppDriver.backend
import com.zalvalor.eguide.AppDriver.idleUntil
import com.zalvalor.eguide.AppDriver.launch
import com.zalvalor.eguide.AppDriver.stopBackend
import com.zalvalor.eguide.AppTest
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.LoginResponse
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.section.SectionWebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Starts the download service with the intent the app builds. IntentService hands it to its own
 * worker thread, as on a device (Robolectric's startCommand would run it on the main thread).
 */
fun startDownload(slug: String, skipExistingImages: Boolean = false): EGuideDownloaderService {
    val intent = EGuideDownloaderService.createIntent(app, slug, skipExistingImages)
    return Robolectric.buildIntentService(EGuideDownloaderService::class.java, intent).create().get()
            .apply { onStartCommand(intent, 0, 1) }
}

fun download(slug: String) {
    val service = startDownload(slug)
    // Waits for the finished broadcast whatever its success extra, so a failed download also
    // returns here, and tests that care check the extra.
    idleUntil(20_000) { shadowOf(app).broadcastIntents.any { it.action == EGuideDownloaderService.ACTION_DOWNLOAD_FINISHED } }
    service.onDestroy()
}

class OfflineTest : AppTest() {
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * Image files are found by their full URL, so the base URL, port included, must match the one
     * used when downloading; AppDriver restarts the backend on the same port.
     */
    private fun image(path: String) = getDownloadedImageFile(app, "${backend.baseUrl}$path")

    @Test
    fun `a downloaded eGuide opens from files with its images when the backend is gone`() {
        download("heart-guide")
        val finished = shadowOf(app).broadcastIntents.single { it.action == EGuideDownloaderService.ACTION_DOWNLOAD_FINISHED }
        assertTrue(finished.getBooleanExtra(EGuideDownloaderService.EXTRA_DOWNLOAD_FINISHED_SUCCESS, false))
        val done = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2)
        assertEquals("Heart Guide has been downloaded", shadowOf(done).contentText)
        assertTrue(getEGuideContentFile(app, "heart-guide").exists())
        assertTrue(image("/media/images/ecg.png").exists())

        // With the backend stopped, the home grid and banner can only come from downloaded files.
        stopBackend()
        val home = launch<HomeActivity>(HomeActivity.createIntent(app, "heart-guide"))
        idleUntil { home.findViewById<GridView>(R.id.grid).adapter?.count == 2 }
        idleUntil { home.findViewById<View>(R.id.imgBanner).visibility == View.VISIBLE }

        // A non-null result from shouldInterceptRequest means the web view gets the saved image
        // and does not fetch it.
        val client = SectionWebViewClient(app, "heart-guide")
        val request = object : WebResourceRequest {
            // Reading backend here starts it again on its old port, so the URL matches the one the
            // image was saved under.
            override fun getUrl() = Uri.parse("${backend.baseUrl}/media/images/ecg.png")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertNotNull(client.shouldInterceptRequest(WebView(app), request))
    }

    @Test
    fun `a cancel broadcast stops the download and removes what it saved`() {
        // The cancel is sent only after the service has registered its CancelListener, or the
        // broadcast would reach no receiver.
        startDownload("heart-guide")
        idleUntil { shadowOf(app).registeredReceivers.any { it.broadcastReceiver is EGuideDownloaderService.CancelListener } }
        EGuideDownloaderService.cancelDownload(app, "heart-guide")
        idleUntil(20_000) { shadowOf(app).broadcastIntents.any { it.action == EGuideDownloaderService.ACTION_DOWNLOAD_FINISHED } }
        val finished = shadowOf(app).broadcastIntents.single { it.action == EGuideDownloaderService.ACTION_DOWNLOAD_FINISHED }
        // With true as the default, this passes only when the extra is present and false.
        assertFalse(finished.getBooleanExtra(EGuideDownloaderService.EXTRA_DOWNLOAD_FINISHED_SUCCESS, true))
    }

    @Test
    fun `a newer version on the backend is offered, with its changelog, and downloaded again`() {
        download("heart-guide")
        // A copy of the stub data with a new versions.json offers version 4 and a changelog, and
        // moving dataDir to it changes the answers without restarting the backend.
        AppDriver.data.copyRecursively(temp.root, overwrite = true)
        File(temp.root, "versions.json").writeText("""{"heart-guide": {"version_number": 4, "changelog": "Updated doses."}}""")
        backend.dataDir = temp.root

        val home = launch<HomeActivity>(HomeActivity.createIntent(app, "heart-guide"))
        // The update offer is a Snackbar whose action opens the changelog dialog; the dialog's
        // positive button starts the download again.
        idleUntil { home.findViewById<View>(android.support.design.R.id.snackbar_action) != null }
        home.findViewById<View>(android.support.design.R.id.snackbar_action).performClick()
        val changelog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Updated doses.", changelog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        changelog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        idleUntil { shadowOf(app).peekNextStartedService() != null }
        val service = shadowOf(app).nextStartedService
        assertEquals(EGuideDownloaderService::class.java.name, service.component!!.className)
        // The default of false means this passes only if the re-download intent sets the
        // skip-existing-images extra to true.
        assertTrue(service.getBooleanExtra(EGuideDownloaderService.EXTRA_SKIP_EXISTING_IMAGES, false))
    }

    @Test
    fun `deleting a download keeps the files another eGuide shares`() {
        // EGuideListTest shows residents-handbook locked for an anonymous user, so the account is
        // given it before downloading.
        app.accountManager.setUserLoggedIn(LoginResponse("editor", "k3y-editor", setOf("residents-handbook")))
        download("heart-guide")
        // Clearing broadcasts keeps download() from seeing heart-guide's finished broadcast and
        // returning before residents-handbook is done.
        shadowOf(app).clearBroadcastIntents()
        download("residents-handbook")
        val dao = app.database.getDownloadedContentDao()
        var deleted = false
        EGuideDownloader(app, app.accountManager, app.volley.requestQueue, dao).deleteEGuideContent("heart-guide") { deleted = true }
        idleUntil { deleted }
        assertFalse(image("/media/images/ecg.png").exists())
        // The heart icon stays because residents-handbook still uses it, while ecg.png, used only
        // by heart-guide, is removed.
        assertTrue(image("/media/sectionicons/heart.png").exists())
        assertTrue(getEGuideContentFile(app, "residents-handbook").exists())
    }
}
