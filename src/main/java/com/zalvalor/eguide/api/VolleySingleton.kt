/*
 * Holds one shared Volley request queue, image cache and image loader. It adds extension functions
 * that fetch an image through that loader and put it on an ImageView, an action bar logo or a
 * TextView compound drawable. The queue, loader and cache are built lazily on first use, so
 * constructing the holder does no I/O.
 */
package com.zalvalor.eguide.api

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.support.annotation.ColorInt
import android.widget.ImageView
import android.widget.TextView
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.DiskBasedCache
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
		 * Returns the last holder constructed. When there is none, it builds one on the
		 * application context, and that holder's init stores itself as the instance.
		 */
		fun getInstance(context: Context): VolleySingleton {
			val instance = instance
			return if (instance != null) {
				instance
			} else {
				VolleySingleton(context.applicationContext)
			}
		}
	}

	init {
		instance = this
	}

	/**
	 * The queue is started as soon as it is created, so requests added later get dispatched.
	 * Responses are cached on disk under cacheDir/volley, and image requests check downloaded
	 * files before going to the network.
	 */
	val requestQueue: RequestQueue by lazy {
		RequestQueue(DiskBasedCache(File(context.cacheDir, "volley")), OfflineAwareNetwork(context)).apply {
			start()
		}
	}

	/**
	 * This is declared before imageCache, which works because both are lazy. Reading imageLoader
	 * first also builds requestQueue and imageCache.
	 */
	val imageLoader: EGuideImageLoader by lazy {
		EGuideImageLoader(requestQueue, imageCache, context)
	}
	val imageCache: LruImageCache by lazy {
		LruImageCache()
	}

}

fun ImageView.setNetworkImage(
	imageLoader: EGuideImageLoader,
	url: String,
	errorListener: Response.ErrorListener?,
	maxWidth: Int = 0,
	maxHeight: Int = 0,
	scaleType: ImageView.ScaleType = ImageView.ScaleType.FIT_CENTER,
	@ColorInt tintColor: Int? = null,
	onFinishedListener: ((Drawable) -> Unit)? = null
) {
	imageLoader.getDrawable(url, { drawable ->
		tintColor?.run { drawable.setTint(this) }
		setImageDrawable(drawable)
		onFinishedListener?.invoke(drawable)
	}, errorListener, maxWidth, maxHeight, scaleType)
}

fun android.support.v7.app.ActionBar.setNetworkLogo(
	imageLoader: EGuideImageLoader,
	url: String,
	errorListener: Response.ErrorListener?,
	maxWidth: Int = 0,
	maxHeight: Int = 0,
	scaleType: ImageView.ScaleType = ImageView.ScaleType.FIT_CENTER
) {
	imageLoader.getDrawable(url, { drawable ->
		setLogo(drawable)
		this.setDisplayShowHomeEnabled(true)
		// Turns on DISPLAY_USE_LOGO and turns off DISPLAY_SHOW_TITLE while keeping every other
		// display flag, so the bar shows the logo in place of the title.
		this.setDisplayOptions((this.displayOptions or android.support.v7.app.ActionBar.DISPLAY_USE_LOGO) and (android.support.v7.app.ActionBar.DISPLAY_SHOW_TITLE.inv()))
	}, errorListener, maxWidth, maxHeight, scaleType)
}

const val DRAWABLE_LEFT = 0
const val DRAWABLE_TOP = 1
const val DRAWABLE_RIGHT = 2
const val DRAWABLE_BOTTOM = 3


fun TextView.setNetworkCompoundDrawable(
	imageLoader: EGuideImageLoader,
	url: String,
	location: Int = DRAWABLE_TOP,
	maxWidth: Int = 0,
	maxHeight: Int = 0,
	@ColorInt tintColor: Int? = null,
	errorListener: Response.ErrorListener? = null
) {
	// A null errorListener is replaced by one that does nothing, so load failures are ignored.
	imageLoader.getDrawable(url, { drawable ->
		// Set icon into textview
		val drawables = this.compoundDrawables
		tintColor?.run { drawable.setTint(this) }
		// compoundDrawables is ordered left, top, right, bottom, the same as the DRAWABLE_
		// constants. Only the chosen slot changes, and a location outside 0 to 3 throws.
		drawables[location] = drawable
		setCompoundDrawablesWithIntrinsicBounds(drawables[DRAWABLE_LEFT], drawables[DRAWABLE_TOP], drawables[DRAWABLE_RIGHT], drawables[DRAWABLE_BOTTOM])
	}, errorListener ?: Response.ErrorListener { }, maxWidth, maxHeight, ImageView.ScaleType.FIT_CENTER)
}
