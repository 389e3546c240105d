/*
 * Downloads one eGuide per queued intent as a foreground service and reports progress, outcome and
 * cancellation through notifications and broadcasts. onHandleIntent shows an ongoing notification,
 * registers a CancelListener, then runs EGuideDownloader while a callback updates the progress
 * bar. On success it drops the cached eGuide and posts a result notification. On cancellation it
 * deletes the partial content. Every outcome sends ACTION_DOWNLOAD_FINISHED, and the finally block
 * unregisters the listener and removes the notification.
 */
package com.zalvalor.eguide.eguide

import android.app.IntentService
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.annotation.DrawableRes
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat

import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.zalvalor.eguide.MegApplication
import com.zalvalor.eguide.R
import com.zalvalor.eguide.db.DownloadedContentDao
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.login.AccountManager
import com.zalvalor.eguide.utils.getRootCause
import com.zalvalor.eguide.utils.parseNetworkError

import io.sentry.Sentry

import java.util.concurrent.ExecutionException

class EGuideDownloaderService : IntentService("eGuide Downloader") {

    companion object {
        /**
         * Broadcast that listeners receive after each download attempt, whether it succeeded,
         * failed or was cancelled.
         */
        val ACTION_DOWNLOAD_FINISHED = "download-finish"
        val EXTRA_DOWNLOAD_FINISHED_SUCCESS = "success"
        val EXTRA_DOWNLOAD_FINISHED_SLUG = "eguide-slug"
        val EXTRA_EGUIDE_SLUG = "eguide-slug"
        val EXTRA_SKIP_EXISTING_IMAGES = "skip-existing-images"
        /**
         * The cancel action is broadcast app-wide, so the slug extra is what ties a cancel request
         * to a particular download.
         */
        val ACTION_CANCEL = "com.zalvalor.eguide.eguide.EGuideDownloaderService.cancel"

        /**
         * skipExistingImages is passed through to EGuideDownloader.downloadEGuide and defaults to
         * false when the extra is missing.
         */
        fun createIntent(context: Context, eGuideSlug: String, skipExistingImages: Boolean = false): Intent {
            return Intent(context, EGuideDownloaderService::class.java)
                .putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
                .putExtra(EXTRA_SKIP_EXISTING_IMAGES, skipExistingImages)
        }

        fun createCancelIntent(eGuideSlug: String): Intent =
            Intent(ACTION_CANCEL).putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)

        fun cancelDownload(context: Context, eGuideSlug: String) {
            context.sendBroadcast(createCancelIntent(eGuideSlug))
        }
    }

    private val TAG = "eGuide Downloader"
    val megApplication: MegApplication by lazy { application as MegApplication }
    val accountManager: AccountManager by lazy { megApplication.accountManager }
    val requestQueue: RequestQueue by lazy { megApplication.volley.requestQueue }
    val downloadedContentDao: DownloadedContentDao by lazy { megApplication.database.getDownloadedContentDao() }
    /**
     * The builder is rebuilt for each intent and kept so the progress callback can update the same
     * notification in place.
     */
    private lateinit var notificationBuilder: NotificationCompat.Builder

    /**
     * IntentService runs this on a worker thread one intent at a time, so the download may block
     * while cancel broadcasts arrive on the main thread.
     */
    override fun onHandleIntent(intent: Intent) {
        val eGuideSlug = intent.getStringExtra(EXTRA_EGUIDE_SLUG)
        val context: Context = this
        notificationBuilder =
            NotificationCompat.Builder(context, MegApplication.NOTIFICATION_CHANNEL_DOWNLOADER)
                .setSmallIcon(R.drawable.ic_notification_download)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(getText(R.string.downloading_eguide))
                .setProgress(0, 0, true)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .addAction(createCancelAction(eGuideSlug))
        val notification = notificationBuilder.build()
        val notificationManagerCompat = NotificationManagerCompat.from(context)
        // Id 1 belongs to the progress notification, and result messages use id 2 so the cleanup
        // in finally does not remove them.
        notificationManagerCompat.notify(1, notification)
        startForeground(1, notification)

        val eGuideDownloader =
            EGuideDownloader(context, accountManager, requestQueue, downloadedContentDao)
        val cancelListener = CancelListener(eGuideDownloader, eGuideSlug)
        // Registered before the download starts so a cancel sent at any point during the download
        // reaches the downloader.
        registerReceiver(cancelListener, IntentFilter(ACTION_CANCEL))

        try {
            // The callback sets max to imageCount and progress to downloadedImages, so 3 of 10
            // images fills 30% of the bar.
            val content = eGuideDownloader.downloadEGuide(
                eGuideSlug,
                intent.getBooleanExtra(EXTRA_SKIP_EXISTING_IMAGES, false)
            ) { eGuide, downloadedImages, imageCount ->
                notificationManagerCompat.notify(
                    1, notificationBuilder.setSubText(eGuide?.name).setProgress(
                        imageCount,
                        downloadedImages,
                        false
                    ).setSmallIcon(R.drawable.ic_notification_download).build()
                )
            }
            // Removes the cached entry so the next load reads the newly downloaded content.
            megApplication.eGuideLoader.eGuideCache.remove(eGuideSlug)
            notifyUser(
                getString(R.string.eguide_downloaded, content),
                HomeActivity.createIntent(this, content),
                R.drawable.ic_notification_done
            )
            onFinishDownload(eGuideSlug, true)
        } catch (ex: ExecutionException) {
            // Cancellation can arrive wrapped in an ExecutionException, so the root cause is
            // checked before the error is treated as a failure.
            if (ex.getRootCause() is EGuideDownloader.CancelledException) {
                // Deletes the partial content, and the user gets no result notification on this
                // path.
                eGuideDownloader.deleteEGuideContent(eGuideSlug, null)
                onFinishDownload(eGuideSlug, false)
            } else {
                ex.printStackTrace()
                Sentry.capture(ex)
                // Only a direct VolleyError cause gets a parsed network message, and anything else
                // shows the generic unknown error.
                notifyUser((ex.cause as? VolleyError)?.parseNetworkError(this)
                    ?: getString(R.string.unknown_error))
                onFinishDownload(eGuideSlug, false)
            }
        } catch (cancelled: EGuideDownloader.CancelledException) {
            eGuideDownloader.deleteEGuideContent(eGuideSlug, null)
            onFinishDownload(eGuideSlug, false)
        } finally {
            // Always unregisters the receiver and clears the foreground notification, even if the
            // download throws.
            unregisterReceiver(cancelListener)
            stopForeground(true)
            notificationManagerCompat.cancel(1)
        }
    }

    private fun onFinishDownload(slug: String, success: Boolean) {
        sendBroadcast(
            Intent(ACTION_DOWNLOAD_FINISHED).putExtra(
                EXTRA_DOWNLOAD_FINISHED_SUCCESS,
                success
            ).putExtra(EXTRA_DOWNLOAD_FINISHED_SLUG, slug)
        )
    }

    fun notifyUser(message: CharSequence, pendingIntent: Intent? = null, @DrawableRes icon: Int = R.drawable.ic_notification) {
        val context = this
        val builder = NotificationCompat
            .Builder(context, MegApplication.NOTIFICATION_CHANNEL_DOWNLOADER)
            .setSmallIcon(icon)
            .setContentTitle(getText(R.string.app_name))
            .setAutoCancel(true)
            .setContentText(message)
        if (pendingIntent != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT means each new result notification replaces
            // the extras of the previous pending intent.
            builder.setContentIntent(
                PendingIntent.getActivity(
                    context,
                    0,
                    pendingIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
        }
        val notification = builder.build()
        NotificationManagerCompat.from(context).notify(2, notification)
    }

    /**
     * The action has no icon, and its broadcast is handled by the CancelListener registered in
     * onHandleIntent.
     */
    fun createCancelAction(eGuideSlug: String): NotificationCompat.Action {
        return NotificationCompat.Action(
            0,
            getString(R.string.cancel),
            PendingIntent.getBroadcast(
                applicationContext,
                0,
                createCancelIntent(eGuideSlug),
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
    }

    // Cancels the running download when a cancel broadcast for the same eGuide arrives
    class CancelListener(val downloader: EGuideDownloader, val eGuideSlug: String) : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            // Cancel broadcasts for other slugs are ignored, so only the matching download stops.
            if (intent != null && intent.action == ACTION_CANCEL && intent.getStringExtra(EXTRA_EGUIDE_SLUG) == eGuideSlug) {
                downloader.cancel()
            }
        }
    }
}
