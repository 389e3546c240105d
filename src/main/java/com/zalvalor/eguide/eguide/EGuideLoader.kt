/*
 * Loads eGuide content and its version meta either from saved files or over the network through
 * Volley, keeping results in a two-entry LRU cache keyed by slug. loadEGuideAsync is the entry
 * point: a cache hit answers at once, otherwise a listener queue is opened for the slug and either
 * the saved copy is read in the background or a meta request is sent and then a content request.
 * Successful loads end in onEGuideLoaded and network errors in onEGuideError, which notify the
 * queue and drop it. Requests are tagged with this loader, so cancel aborts them together and
 * clears waiting listeners.
 */
package com.zalvalor.eguide.eguide

import android.annotation.SuppressLint
import android.content.Context
import android.support.annotation.UiThread
import android.util.ArrayMap
import android.util.LruCache

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.zalvalor.eguide.analytics.AnalyticsManager
import com.zalvalor.eguide.api.ApiConstants
import com.zalvalor.eguide.api.VolleySingleton
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.EGuideMeta
import com.zalvalor.eguide.api.requests.EGuideContentRequest
import com.zalvalor.eguide.api.requests.EGuideCurrentVersionRequest
import com.zalvalor.eguide.login.AccountManager
import com.zalvalor.eguide.utils.doAsync
import com.zalvalor.eguide.utils.readObject

import io.sentry.Sentry

import java.io.FileNotFoundException

import timber.log.Timber

class EGuideLoader(val context: Context, val accountManager: AccountManager, val analytics: AnalyticsManager,
                   val eGuideManager: EGuideManager) {
    private val requestQueue = VolleySingleton(context).requestQueue
    /**
     * Holds at most two slugs; putting a third evicts the least recently used pair. Content and
     * meta are stored together so a hit can supply both listener arguments.
     */
    internal val eGuideCache = LruCache<String, Pair<EGuideContent, EGuideMeta>>(2)
    /**
     * A key exists only while a load for that slug is running; its value lists the success
     * callbacks and optional error callbacks to notify when it ends.
     */
    private val eGuideListeners = ArrayMap<String, MutableCollection<Pair<(EGuideContent, EGuideMeta) -> Unit, Response.ErrorListener?>>>(1)

    fun loadEGuideMetaAsync(eGuideSlug: String,
                            errorListener: Response.ErrorListener? = null,
                            eGuideMetaListener: (EGuideMeta) -> Unit) {
        // Errors reach errorListener only when one was given; the meta listener runs on success
        // only.
        sendRequest(EGuideCurrentVersionRequest(eGuideSlug, errorListener, {
            Timber.d("Downloaded eGuide meta: $it")
            eGuideMetaListener(it)
        }, accountManager))
    }

    fun loadSavedEGuideAsync(slug: String) {
        Timber.d("Loading saved eGuide $slug")
        doAsync(
                { loadSavedEGuide(slug) },
                { e: Exception ->
                    Sentry.capture(e)

                    e.printStackTrace()

                    Timber.e("Failed to load eGuide from local storage. Fallback to downloading over network.")

                    // Any failure reading the saved copy falls back to a non-draft download, so
                    // the queued listeners are still answered through the network path.
                    downloadEGuide(slug, false)
                },
                { result ->
                    eGuideCache.put(slug, result)

                    // The tracking id is registered with analytics only when the content carries
                    // one.
                    result.first.trackingId?.let { trackingId -> analytics.addEGuideTrackingId(slug, trackingId) }

                    onEGuideLoaded(result)
                })
    }

    /**
     * Load eGuide and put in cache,  or immediately return the eGuide retrieved from cache.
     * The listener will be invoked on the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    @UiThread
    fun loadEGuideAsync(eGuideSlug: String, errorListener: Response.ErrorListener? = null,
                        onLoadListener: (EGuideContent, EGuideMeta) -> Unit) {
        // Reading from LruCache also marks this slug as most recently used.
        val cached = eGuideCache[eGuideSlug]

        if (cached == null) {
            val draft = eGuideManager.isDraftEGuide(eGuideSlug)

            // Do not start loading again if already loading
            if (eGuideListeners.containsKey(eGuideSlug)) {
                Timber.d("eGuide $eGuideSlug already loading. Adding listener to the queue")

                // The new listener is not called now; it runs when the load already in progress
                // finishes.
                eGuideListeners[eGuideSlug]!!.add(Pair(onLoadListener, errorListener))
            } else {
                Timber.d("eGuide $eGuideSlug will be loaded")

                // Registering the slug before starting the load makes any later call for the same
                // slug join this queue instead of starting a second load; onEGuideLoaded,
                // onEGuideError and cancel remove the entry.
                eGuideListeners.put(eGuideSlug, mutableListOf(Pair(onLoadListener, errorListener)))

                // Drafts skip the saved copy and are always fetched over the network.
                if (!draft && isEGuideDownloaded(eGuideSlug)) {
                    loadSavedEGuideAsync(eGuideSlug)
                } else {
                    downloadEGuide(eGuideSlug, draft)
                }
            }
        } else {
            // A cache hit calls the listener synchronously, before this method returns.
            onLoadListener(cached.first, cached.second)
        }
    }

    @UiThread
    fun onEGuideLoaded(content: Pair<EGuideContent, EGuideMeta>) {
        val eGuideSlug = content.first.slug

        Timber.d("eGuide finished loading: $content. Notifying ${eGuideListeners[eGuideSlug]?.size} listeners.")

        // Every queued success callback gets the same content and meta; if the queue was cleared
        // by cancel, nobody is notified.
        eGuideListeners[eGuideSlug]?.forEach { it.first(content.first, content.second) }
        eGuideListeners.remove(eGuideSlug)
    }

    @UiThread
    private fun onEGuideError(eGuideSlug: String, error: VolleyError) {
        Timber.d("eGuide loading error: $error. Notifying ${eGuideListeners[eGuideSlug]?.size} listeners.")

        // Listeners registered without an error callback are skipped here but still removed with
        // the queue.
        eGuideListeners[eGuideSlug]?.forEach { it.second?.onErrorResponse(error) }
        eGuideListeners.remove(eGuideSlug)
    }

    private fun downloadEGuide(eGuideSlug: String, draft: Boolean) {
        val errorListener = Response.ErrorListener { error: VolleyError ->
            onEGuideError(eGuideSlug, error)
        }
        // Serves as the success callback of the meta request, chaining meta then content so the
        // content URL comes from the fetched meta.
        val downloadContent = fun(eGuideMeta: EGuideMeta) {
            Timber.d("Downloading eGuide: $eGuideSlug")

            val request = EGuideContentRequest(eGuideMeta.url, errorListener, {
                Timber.d("Downloaded eGuide content: $it")

                eGuideCache.put(eGuideSlug, Pair(it, eGuideMeta))

                it.trackingId?.let { trackingId -> analytics.addEGuideTrackingId(eGuideSlug, trackingId) }

                onEGuideLoaded(Pair(it, eGuideMeta))
            }, accountManager)

            sendRequest(request)
        }

        if (draft) {
            // Drafts need no meta request: a meta is built locally from the draft URL pattern with
            // the highest version number and the highest user level.
            downloadContent(EGuideMeta(ApiConstants.EGUIDE_DRAFT_VERSION_URL.format(eGuideSlug), Int.MAX_VALUE, AccountManager.USER_LEVEL_MAX, ""))
        } else {
            loadEGuideMetaAsync(eGuideSlug, errorListener, downloadContent)
        }
    }

    fun sendRequest(request: Request<*>) {
        // Tagging with this loader is what lets cancel match the request through cancelAll.
        request.tag = this
        requestQueue.add(request)
    }

    fun cancel() {
        requestQueue.cancelAll(this)
        // After clearing, loads still finishing find no queue and notify nobody, and a new call
        // for the same slug starts a fresh load.
        eGuideListeners.clear()
    }

    fun isEGuideDownloaded(eGuideSlug: String): Boolean = getEGuideContentFile(context, eGuideSlug).exists()

    fun loadSavedEGuide(eGuideSlug: String): Pair<EGuideContent, EGuideMeta> {
        // Only the content file is checked; in loadSavedEGuideAsync this exception lands in the
        // failure callback and triggers a download.
        if (!isEGuideDownloaded(eGuideSlug)) {
            throw IllegalStateException("eGuide $eGuideSlug is not downloaded")
        }

        return Pair(
                getEGuideContentFile(context, eGuideSlug).readObject(EGuideContent::class),
                getEGuideMetaFile(context, eGuideSlug).readObject(EGuideMeta::class))
    }

    fun checkContentUpdate(eGuideSlug: String, updateListener: (EGuideMeta) -> Unit) {
        doAsync({
            // Reads just the saved version number on a background task; a missing file goes to the
            // failure callback and ends the check silently.
            getEGuideMetaFile(context, eGuideSlug).readObject(EGuideMeta::class).versionNumber
        }, { e: Exception ->
            if (e is FileNotFoundException) {
                // We do not report missing local eGuides
            } else {
                Sentry.capture(e)
                e.printStackTrace()
            }
        }, { localVersion ->
            // Notify only when the remote version is newer than the saved one
            loadEGuideMetaAsync(eGuideSlug, null) { meta ->
                if (localVersion < meta.versionNumber) {
                    // For example, saved version 3 and remote version 4 notify the listener;
                    // remote version 3 does not.
                    updateListener(meta)
                }
            }
        })
    }

    fun removeFromCache(eGuideSlug: String): Pair<EGuideContent, EGuideMeta>? {
        // Returns the evicted pair, or null when the slug was not cached.
        return eGuideCache.remove(eGuideSlug)
    }
}
