/*
 * Forwards each Timber log as a breadcrumb to Sentry, using the Timber tag as its category. Any
 * attached throwable is also captured as a Sentry event.
 */
package com.zalvalor.eguide.utils

import android.util.Log
import io.sentry.Sentry
import io.sentry.context.Context
import io.sentry.event.Breadcrumb
import io.sentry.event.BreadcrumbBuilder
import timber.log.Timber

/**
 * [Timber.Tree] implementation for Sentry.
 */
class BreadcrumbLogger : Timber.Tree() {

    /**
     * The context is fetched once at construction and reused for every log call.
     */
    val context: Context = Sentry.getContext()

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        context.recordBreadcrumb(BreadcrumbBuilder()
                .setMessage(message)
                .setLevel(when (priority) {
                    Log.ASSERT -> Breadcrumb.Level.CRITICAL
                    Log.ERROR -> Breadcrumb.Level.ERROR
                    Log.WARN -> Breadcrumb.Level.WARNING
                    Log.INFO -> Breadcrumb.Level.INFO
                    // VERBOSE and unrecognised priorities both map to DEBUG.
                    Log.DEBUG, Log.VERBOSE -> Breadcrumb.Level.DEBUG
                    else -> Breadcrumb.Level.DEBUG
                })
                .setCategory(tag)
                .build())

        if (t != null) {
            Sentry.capture(t)
        }
    }
}
