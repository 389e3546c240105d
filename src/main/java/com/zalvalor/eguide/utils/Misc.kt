/*
 * Assorted helpers for data URIs, Sentry breadcrumbs, map merging, number formatting, Gson file
 * loading and AsyncTask work. decodeBase64 and readObject leave a breadcrumb before their result
 * or failure, so later Sentry events carry that context.
 */
package com.zalvalor.eguide.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.util.ArrayMap
import android.util.Base64
import android.util.Pair

import com.zalvalor.eguide.api.requests.GsonRequest

import io.sentry.Sentry
import io.sentry.event.BreadcrumbBuilder

import java.io.File

import com.google.gson.JsonSyntaxException

import kotlin.reflect.KClass
import kotlin.text.Charsets

/**
 * Group 1 is the MIME type and group 2 the payload: "data:image/png;base64,<payload>" gives
 * ("image/png", "<payload>"). isBase64 needs a whole-string match, while parseBase64 uses find.
 */
val base64Pattern = Regex("data:([\\w/]+);base64,(.+)")
fun String.isBase64(): Boolean = matches(base64Pattern)
fun String.parseBase64(): Pair<String, String>? =
    base64Pattern.find(this)?.groups?.let { Pair(it[1]!!.value, it[2]!!.value) }

fun String.decodeBase64(): ByteArray =
    parseBase64()?.let {
        addSimpleBreadcrumb("Loading image from base64", mapOf("meta" to it.first))
        Base64.decode(it.second, Base64.DEFAULT)
    } ?: throw IllegalArgumentException("String doesn't contain Base64 string")

fun String.parseUrl(): Uri = Uri.parse(replace(" ", "%20"))

fun addSimpleBreadcrumb(breadcrumb: String, data: Map<String, String>? = null) {
    val builder = BreadcrumbBuilder().setMessage(breadcrumb).setData(data)
    Sentry.getContext().recordBreadcrumb(builder.build())
}

fun ByteArray.asBitmap(): Bitmap = BitmapFactory.decodeByteArray(this, 0, size)

/**
 * Later maps win on duplicate keys, and capacity is preallocated to the total entry count.
 */
fun <K, V> mergeMaps(vararg maps: Map<K, V>): Map<K, V> = ArrayMap<K, V>(maps.sumBy { it.size })
    .apply { maps.forEach { putAll(it) } }

/**
 * Uses the default locale, so the separator may be a comma.
 */
fun Float.format(decimalPoints: Int = 2) = "%.${decimalPoints}f".format(this)

/** Returns the element if the collection contains exactly one, otherwise null */
fun <E> Collection<E>.getOnlyItem(): E? = if (size == 1) first() else null

/** Returns the number of Kilobytes this many bytes represent */
fun Int.toKiloBytes() = toFloat() / 1024

/** Returns the number of Megabytes this many bytes represent */
fun Int.toMegaBytes() = toKiloBytes() / 1024

fun Context.getSharedPreferences(): SharedPreferences = getSharedPreferences("meg-eguides", Context.MODE_PRIVATE)

/** Returns the root cause of this exception */
fun Exception.getRootCause() = this.let {
    var cause = it
    // The walk stops at the first cause that is not an Exception, such as an Error.
    while (cause.cause is Exception) cause = cause.cause as Exception
    cause
}

fun <T : Any> File.readObject(cls: KClass<T>): T = try {
    bufferedReader(Charsets.UTF_8).use { GsonRequest.gson.fromJson(it, cls.java) }
} catch (e: JsonSyntaxException) {
    // The file is read again so its full content goes into the breadcrumb before rethrowing.
    addSimpleBreadcrumb(
        "Invalid json file syntax",
        mapOf("content" to readText(), "filename" to name, "path" to path)
    )
    throw e
}

@SuppressLint("StaticFieldLeak")
fun <T: Any> doAsync(
    task: () -> T,
    errorHandler: ((Exception) -> Unit)? = null,
    resultHandler: (T) -> Unit
) {
    object : AsyncTask<Unit, Unit, Any>() {
        /**
         * Exceptions are returned rather than thrown so that onPostExecute, on the main thread,
         * can route them; a task whose value is itself an Exception counts as a failure.
         */
        override fun doInBackground(vararg params: Unit): Any {
            return try {
                task()
            } catch (e: Exception) {
                e
            }
        }
        override fun onPostExecute(result: Any) {
            if (result is Exception) {
                // Rethrow on the main thread when no error handler was given
                errorHandler?.invoke(result) ?: throw result
            } else {
                resultHandler(result as T)
            }
        }
    }.execute()
}
