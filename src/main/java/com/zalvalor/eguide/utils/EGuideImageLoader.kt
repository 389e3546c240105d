/*
 * Extends Volley's ImageLoader so images arrive as Drawables and are fetched through
 * ProcessingImageRequest decoded as RGB_565, which uses half the memory of ARGB_8888 and has no
 * alpha. getDrawable calls the inherited get, which checks the ImageCache first and otherwise
 * calls makeImageRequest. That request's callbacks go to onGetImageSuccess or onGetImageError,
 * which cache the bitmap under its key and notify the listener wrapping the caller's callbacks.
 */
package com.zalvalor.eguide.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageLoader

class EGuideImageLoader(queue: RequestQueue, imageCache: ImageLoader.ImageCache, val context: Context) :
    ImageLoader(queue, imageCache) {
    fun getDrawable(
        url: String,
        listener: (Drawable) -> Unit,
        errorListener: Response.ErrorListener? = null,
        maxWidth: Int = 0,
        maxHeight: Int = 0,
        scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_INSIDE
    ) {
        get(url, object : ImageListener {
            override fun onResponse(response: ImageContainer?, isImmediate: Boolean) {
                // Volley may call onResponse at once with a null bitmap while the image is still
                // loading, so the caller's listener only runs once a real bitmap exists.
                if (response != null && response.bitmap != null) {
                    listener(BitmapDrawable(context.resources, response.bitmap))
                }
            }

            override fun onErrorResponse(error: VolleyError) {
                errorListener?.onErrorResponse(error)
            }

        }, maxWidth, maxHeight, scaleType)
    }

    override fun makeImageRequest(
        requestUrl: String,
        maxWidth: Int,
        maxHeight: Int,
        scaleType: ImageView.ScaleType?,
        cacheKey: String?
    ): Request<Bitmap> {
        return ProcessingImageRequest(
            requestUrl,
            Response.Listener { bitmap -> onGetImageSuccess(cacheKey, bitmap) },
            maxWidth,
            maxHeight,
            scaleType,
            Bitmap.Config.RGB_565,
            Response.ErrorListener { e -> onGetImageError(cacheKey, e) }
        )
    }

}
