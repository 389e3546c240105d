/*
 * Volley request base that asks for gzip, adds the account's Authorization header when logged in,
 * and parses the JSON body, gzipped or not, into a given class with one shared Gson. The
 * constructor fills headerMap and paramMap, which then drive the headers, the cache key, the query
 * string for GET and the form body for other methods. Parsing runs in parseNetworkResponse and the
 * result reaches the listener through deliverResponse unless the request was cancelled; errors are
 * reported to Sentry and logged together with their body.
 */
package com.zalvalor.eguide.api.requests

import android.util.ArrayMap
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.zalvalor.eguide.api.VolleySingleton
import com.zalvalor.eguide.login.AccountManager
import io.sentry.Sentry
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URLEncoder
import java.util.zip.GZIPInputStream
import kotlin.reflect.KClass
import timber.log.Timber

/**
 * Parse GZIPed responses.
 *
 * @param <T> JSON type of response expected
 */
open class GsonRequest<T : Any>(
        method: Int = Request.Method.GET,
        url: String,
        errorListener: Response.ErrorListener? = null,
        private val listener: (T) -> Unit,
        private val cls: KClass<T>,
        accountManager: AccountManager? = null,
        getParams: Map<String, String>? = null)
    : Request<T>(method, url, errorListener) {

    companion object {
        /**
         * Shared by all requests; dates are read in this pattern, which has no time zone.
         */
        val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'kk:mm:ss").create()
    }

    /**
     * Query parameters for GET; for other methods Volley builds the form body from them through
     * getParams.
     */
    val paramMap: MutableMap<String, String> = ArrayMap()
    private val headerMap: MutableMap<String, String> = ArrayMap()

    /**
     * Adds the auth and encoding headers to the URL key so cached replies are not shared across
     * users or encodings.
     */
    override fun getCacheKey(): String {
        var cacheKey = super.getCacheKey()
        if (headerMap[VolleySingleton.HTTP_AUTHORIZATION] != null) {
            cacheKey += "[Authorization=" + headerMap[VolleySingleton.HTTP_AUTHORIZATION] + "]"
        }
        if (headerMap[VolleySingleton.HTTP_ACCEPT_ENCODING] != null) {
            cacheKey += "[Accept-Encoding=" + headerMap[VolleySingleton.HTTP_ACCEPT_ENCODING] + "]"
        }
        return cacheKey
    }

    protected fun unzipData(response: NetworkResponse): InputStream {

        var inputStream: InputStream = ByteArrayInputStream(response.data)

        // Decompresses only when the server marks the body as gzip; otherwise the raw bytes are
        // read as they are.
        if (response.headers?.get("Content-Encoding") == VolleySingleton.ENCODING_GZIP) {
            inputStream = GZIPInputStream(inputStream)
        }
        return inputStream
    }

    private fun getResponseObject(response: NetworkResponse): T {
        // Takes the charset from Content-Type, falling back to UTF-8.
        val charset = HttpHeaderParser.parseCharset(response.headers, VolleySingleton.CHARSET_UTF8)
        val reader = InputStreamReader(unzipData(response), charset)
        val result: T = gson.fromJson(reader, cls.java)
        reader.close()
        return result
    }

    override fun getUrl(): String {
        val url: String = super.getUrl()
        // For GET each pair is URL-encoded and appended after '?', each followed by '&'; for
        // example {limit=10} gives url?limit=10&.
        if (method == Request.Method.GET && !paramMap.isEmpty()) {
            val builder = StringBuilder(url)
            builder.append("?")
            for ((key, value) in paramMap) {
                builder.append(URLEncoder.encode(key, paramsEncoding))
                builder.append("=")
                builder.append(URLEncoder.encode(value, paramsEncoding))
                builder.append("&")
            }
            return builder.toString()
        }
        return url
    }

    override fun parseNetworkResponse(response: NetworkResponse?): Response<T> {
        return if (response == null)
            Response.error(VolleyError("No response from server"))
        else
            Response.success(
                getResponseObject(response),
                HttpHeaderParser.parseCacheHeaders(response))
    }

    override fun parseNetworkError(volleyError: VolleyError?): VolleyError {

        Sentry.capture(volleyError)
        Timber.e("Response: " + volleyError)
        // When the error carries a body, it is decompressed and logged so the server's message
        // shows up.
        if (volleyError != null && volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            val inputStream = unzipData(volleyError.networkResponse)
            val bodyString = inputStream.bufferedReader().use { it.readText() }
            Timber.e("Response body: " + bodyString)
        }

        return super.parseNetworkError(volleyError)
    }

    override fun deliverResponse(response: T) {
        // A cancelled request drops its result without calling the listener.
        if (!isCanceled)
            listener(response)
    }

    override fun getParams(): MutableMap<String, String> {
        return paramMap
    }

    override fun getHeaders(): MutableMap<String, String> {
        return headerMap
    }

    fun authorize(authString: String) {
        headerMap[VolleySingleton.HTTP_AUTHORIZATION] = authString
    }

    /**
     * Runs after paramMap and headerMap are initialised, since Kotlin runs initialisers in
     * declaration order; moved above them it would find null maps.
     */
    init {
        if (accountManager != null && accountManager.isLoggedIn) {
            authorize(accountManager.authString)
        }
        headerMap[VolleySingleton.HTTP_ACCEPT_ENCODING] = VolleySingleton.ENCODING_GZIP
        if (getParams != null) {
            paramMap.putAll(getParams)
        }
    }
}
