package com.zalvalor.eguide.api

import android.annotation.SuppressLint
import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.DiskBasedCache
import com.android.volley.toolbox.ImageLoader
import com.zalvalor.eguide.utils.EGuideImageLoader
import com.zalvalor.eguide.utils.LruImageCache
import java.io.File

class VolleySingleton constructor(context: Context) {
	companion object {
		const val HTTP_CACHE_CONTROL = "cache-Control"
		const val HTTP_AUTHORIZATION = "Authorization"
		const val HTTP_ACCEPT_ENCODING = "Accept-Encoding"

		const val HTTP_200_OK = 200
		const val HTTP_400_REQUEST_ERROR = 400
		const val HTTP_401_UNAUTHORIZED = 401
		const val HTTP_404_NOT_FOUND = 404
		const val HTTP_500_SERVER_ERROR = 500

		const val CHARSET_UTF8 = "utf-8"
		const val ENCODING_GZIP = "gzip"

		@SuppressLint("StaticFieldLeak")
		var instance: VolleySingleton? = null
		/**
		 * The init block stores the instance, not this method, so the first construction is the
		 * one that gets reused.
		 */
		fun getInstance(context: Context): VolleySingleton {
			val instance = instance
			return if (instance != null) {
				instance
			} else {
				// The application context is kept because the instance outlives any Activity.
				VolleySingleton(context.applicationContext)
			}
		}
	}

	init {
		instance = this
	}

	/**
	 * The queue is built on first access and started at once. Its disk cache lives in
	 * cacheDir/volley.
	 */
	val requestQueue: RequestQueue by lazy {
		RequestQueue(DiskBasedCache(File(context.cacheDir, "volley")), OfflineAwareNetwork(context)).apply {
			start()
		}
	}

	val imageLoader: EGuideImageLoader by lazy {
		EGuideImageLoader(requestQueue, (imageCache as ImageLoader.ImageCache), context)
	}
	val imageCache: LruImageCache by lazy {
		LruImageCache()
	}

}
