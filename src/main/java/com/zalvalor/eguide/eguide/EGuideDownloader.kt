/*
 * Downloads an eGuide in three stages: a metadata JSON from the current-version URL, then the
 * content JSON from the URL that metadata names, then every image the content references. Images
 * are queued together on the Volley queue and then awaited in queue order. Each saved file is
 * recorded in the DAO with its path, URL and size, which lets deleteEGuideContent later remove the
 * files and total the freed bytes. A volatile cancelled flag is reset by downloadEGuide and set by
 * cancel. It is checked before requests are queued and again while responses are parsed, and a set
 * flag raises CancelledException.
 */
package com.zalvalor.eguide.eguide

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.RequestFuture
import com.zalvalor.eguide.api.ApiConstants
import com.zalvalor.eguide.api.VolleySingleton
import com.zalvalor.eguide.api.models.BaseEGuide
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.EGuideMeta
import com.zalvalor.eguide.api.prependBaseUrl
import com.zalvalor.eguide.api.requests.GsonRequest
import com.zalvalor.eguide.db.DownloadedContentDao
import com.zalvalor.eguide.db.entities.DownloadedContent
import com.zalvalor.eguide.login.AccountManager
import com.zalvalor.eguide.utils.format
import com.zalvalor.eguide.utils.toMegaBytes
import timber.log.Timber
import java.io.File
import kotlin.reflect.KClass

class EGuideDownloader(
        val context: Context,
        val accountManager: AccountManager,
        val requestQueue: RequestQueue,
        val dao: DownloadedContentDao
) {

    /**
     * Written by cancel on the caller's thread and read on Volley network threads, so it is
     * volatile to make the change visible across threads.
     */
    @Volatile private var cancelled = false

    /**
     * Downloads url, saves the raw body to saveLocation and returns the parsed object with its
     * byte size.
     */
    private fun <T : Any> download(
            eGuideSlug: String,
            url: String,
            cls: KClass<T>,
            saveLocation: File
    ): Pair<T, Int> {
        // Stops before queueing a request if cancel was already called.
        checkCancelled()
        val future = RequestFuture.newFuture<T>()
        var size = 0
        val request = object : GsonRequest<T>(
                Request.Method.GET,
                url,
                future,
                {
                    future.onResponse(it)
                },
                cls,
                accountManager
        ) {

            // Runs on a Volley network thread before delivery, so the file is on disk and size is
            // set before future.get returns.
            override fun parseNetworkResponse(response: NetworkResponse?): Response<T> {
                checkCancelled()
                // Keep a copy of the raw response on disk and count its size
                response?.let {
                    // The body is unzipped before being copied, so size counts the unzipped bytes
                    // rather than the bytes sent over the network.
                    unzipData(it).use { inputStream ->
                        saveLocation.outputStream().use { outputStream ->
                            size += inputStream.copyTo(outputStream).toInt()
                        }
                    }
                }
                return super.parseNetworkResponse(response)
            }
        }
        // The no-cache header and setShouldCache(false) together make each call fetch fresh data
        // instead of a cached copy.
        request.headers[VolleySingleton.HTTP_CACHE_CONTROL] = "no-cache"
        requestQueue.add(request.setShouldCache(false))

        // Blocks the calling thread until the listener or an error completes the future; a Volley
        // error surfaces here as an ExecutionException.
        val response = future.get()
        dao.addContent(DownloadedContent(eGuideSlug, saveLocation, url, size))
        return Pair(response, size)

    }

    private fun downloadImage(
            eGuideSlug: String,
            url: String,
            saveLocation: File
    ): RequestFuture<Int> {
        val future = RequestFuture.newFuture<Int>()
        // Images are stored as raw bytes without unzipping, and the delivered result is their byte
        // count.
        val request = object : Request<Int>(Request.Method.GET, url, future) {
            override fun deliverResponse(response: Int) {
                future.onResponse(response)
            }

            override fun parseNetworkResponse(response: NetworkResponse): Response<Int> {
                checkCancelled()

                // mkdirs creates the nested folders a relative path such as a/b/c.png needs, and
                // delete clears any stale copy before the bytes are rewritten.
                saveLocation.parentFile.mkdirs()
                saveLocation.delete()
                saveLocation.writeBytes(response.data)

                dao.addContent(DownloadedContent(eGuideSlug, saveLocation, url, response.data.size))

                return Response.success(response.data.size, null)
            }
        }
        requestQueue.add(request)

        return future
    }

    @Throws(CancelledException::class)
    fun downloadEGuide(
            eGuideSlug: String,
            skipExistingImages: Boolean,
            progressListener: (BaseEGuide?, Int, Int) -> Unit
    ): EGuideContent {
        // Clears a cancel left over from an earlier download so this run can start.
        cancelled = false
        val eGuideDir = getEGuideDir(context, eGuideSlug)
        eGuideDir.mkdirs()

        val metaUrl = ApiConstants.EGUIDE_CURRENT_VERSION_URL.format(eGuideSlug)
        // Metadata must come first because the content URL is read from meta.url.
        val metaResult = download(eGuideSlug, metaUrl, EGuideMeta::class, File(eGuideDir, EGUIDE_META_FILENAME))
        val meta = metaResult.first
        var downloadedBytes = metaResult.second
        val contentResult = download(
                eGuideSlug,
                meta.url,
                EGuideContent::class,
                File(eGuideDir, EGUIDE_CONTENT_FILENAME)
        )
        val content = contentResult.first
        downloadedBytes += contentResult.second

        val imagesDir = getImagesDir(context)
        val futures = ArrayList<RequestFuture<Int>>(50)

        // Starts an image download, or returns null if the image is already there and may be skipped
        class ImageDownloadStarter {
            operator fun invoke(relativePath: String): RequestFuture<Int>? {
                checkCancelled()
                val url = relativePath.prependBaseUrl()
                val saveLocation = File(imagesDir, relativePath)
                // Comparing canonical paths rejects relative paths that climb out of imagesDir;
                // for example, "../x.png" resolves to the parent directory and is skipped.
                if (!saveLocation.canonicalFile.startsWith(imagesDir.canonicalFile)) {
                    Timber.w("$relativePath is outside the images directory, skipping")
                    return null
                }
                // An existing file is downloaded again and overwritten unless skipExistingImages
                // is true.
                if (saveLocation.exists()) {
                    Timber.d("$relativePath already downloaded")
                    if (skipExistingImages) return null
                }
                return downloadImage(eGuideSlug, url, saveLocation)
            }
        }

        val imageStarter: ImageDownloadStarter = ImageDownloadStarter()

        content.actionBarLogo?.let { imageStarter(it) }?.let {
            futures.add(it)
        }
        content.homeBannerImage?.let { imageStarter(it) }?.let {
            futures.add(it)
        }

        // USER_LEVEL_MAX fetches the images for every section, whatever level the current user
        // has.
        for (section in content.getAllSections(AccountManager.USER_LEVEL_MAX)) {
            section.getIconUrl()?.let { imageStarter(it) }?.let {
                futures.add(it)
            }
            for (image in section.images) {
                imageStarter(image.image)?.let {
                    futures.add(it)
                }
            }
        }

        // With 3 futures the listener sees (0,3), (0,3), (1,3), (2,3); the index never reaches the
        // total, and the call with 0 comes before any wait.
        progressListener(content, 0, futures.size)
        futures.forEachIndexed { index, future ->
            progressListener(content, index, futures.size)
            // All image requests are already in flight, so these waits overlap. A failed image
            // throws here and ends the whole download.
            downloadedBytes += future.get()
        }
        Timber.d("Downloaded ${downloadedBytes.toMegaBytes().format()}mb for eGuide $content")

        return content
    }

    @SuppressLint("StaticFieldLeak")
    fun deleteEGuideContent(eGuideSlug: String, onDeletedListener: (() -> Unit)?) {
        // The deletion runs on a background thread, and onPostExecute brings the result back to
        // the main thread.
        object : AsyncTask<String, Void, Int>() {
            override fun doInBackground(vararg eGuideSlugs: String): Int {
                var deletedCount = 0

                for (content in dao.getEGuideUniqueContent(eGuideSlugs[0])) {
                    Timber.d("Deleting $content")
                    File(content.path).delete()
                    dao.removeContent(content)
                    // The sum comes from the recorded sizes in the DAO, not from the files
                    // themselves.
                    deletedCount += content.size
                }

                return deletedCount
            }

            override fun onPostExecute(result: Int?) {
                super.onPostExecute(result)
                Timber.d("Freed ${result!!.toMegaBytes().format()}mb by deleting eGuide $eGuideSlug")
                // The listener is called only when some bytes were recorded as freed; with no
                // matching records it is not called.
                if (result > 0) {
                    onDeletedListener?.invoke()
                }
            }
        }.execute(eGuideSlug)
    }

    internal fun checkCancelled() {
        if (cancelled) {
            Timber.d("Download cancelled.")
            // Throwing unwinds the whole call chain, so a cancel aborts download and
            // downloadEGuide at the next check.
            throw CancelledException()
        }
    }

    /**
     * Only sets the flag: requests already queued keep running until their next checkCancelled
     * call.
     */
    fun cancel() {
        Timber.d("Cancelling download operation...")
        cancelled = true
    }

    class CancelledException : Exception("Download cancelled")
}
