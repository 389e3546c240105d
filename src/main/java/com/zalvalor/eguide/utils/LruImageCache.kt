/*
 * A Volley image cache backed by an LruCache whose capacity is counted in bytes, because sizeOf
 * returns each bitmap's allocation size.
 */
package com.zalvalor.eguide.utils

import android.graphics.Bitmap
import android.util.LruCache

import com.android.volley.toolbox.ImageLoader

class LruImageCache : ImageLoader.ImageCache {
    /**
     * Must stay declared above cache, which reads it during initialization; if it were still 0f
     * the size would be 0, which LruCache rejects.
     */
    val MAX_MEMORY_CONSUMPTION = 0.30f
    internal val cache = object : LruCache<String, Bitmap>(getRecommendedCacheSize()) {
        override fun sizeOf(key: String, value: Bitmap): Int {
            return value.allocationByteCount
        }
    }

    override fun getBitmap(url: String): Bitmap? {
        return cache.get(url)
    }

    override fun putBitmap(url: String, bitmap: Bitmap) {
        cache.put(url, bitmap)
    }

    fun getRecommendedCacheSize(): Int {
        // maxMemory is a Long, so it is clamped to Int range first; a 256 MB heap limit gives
        // about 77 MB.
        val maxMemory = Math.min(Runtime.getRuntime().maxMemory(), Integer.MAX_VALUE.toLong()).toInt()
        if (maxMemory <= 0) {
            throw OutOfMemoryError("Max memory is less than 0: $maxMemory")
        }
        return (maxMemory * MAX_MEMORY_CONSUMPTION).toInt()
    }


}
