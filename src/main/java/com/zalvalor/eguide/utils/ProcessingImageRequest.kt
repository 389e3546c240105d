/*
 * Extends Volley's ImageRequest so that a decoded bitmap whose URL starts with
 * ApiConstants.SECTION_IMAGES goes through processSectionIcon before delivery. When that returns a
 * new bitmap, a fresh success response replaces the parent's and keeps its cache entry. Failed and
 * intermediate responses pass through unchanged.
 */
package com.zalvalor.eguide.utils

import android.graphics.Bitmap
import android.widget.ImageView

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.ImageRequest
import com.zalvalor.eguide.api.ApiConstants

import timber.log.Timber

class ProcessingImageRequest constructor(url: String, listener: Response.Listener<Bitmap>, maxWidth: Int = 0, maxHeight: Int = 0, scaleType: ImageView.ScaleType? = null, decodeConfig: Bitmap.Config? = null, errorListener: Response.ErrorListener) : ImageRequest(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener) {

  override fun parseNetworkResponse(response: NetworkResponse?): Response<Bitmap> =
    super.parseNetworkResponse(response).also {
      // Only final successful responses are touched, and on success the non-null result is
      // assumed.
      if (it.isSuccess && !it.intermediate) {
        if (url.startsWith(ApiConstants.SECTION_IMAGES)) {
          val processedBitmap = processSectionIcon(it.result!!)
          // A reference comparison: processSectionIcon returns the same instance when it changes
          // nothing, so the parent's response is kept.
          if (processedBitmap != it.result) {
            // This returns from parseNetworkResponse itself, not just from the also lambda.
            return Response.success(processedBitmap, it.cacheEntry)
          }
        }
      }
    }

  // Tall icons with an opaque top-left pixel are cropped to a square, turned white and given inverted alpha
  private fun processSectionIcon(inBitmap: Bitmap): Bitmap {
    // The height check is strict, so square icons are returned as they are.
    if (inBitmap.getPixel(0, 0) and MASK_ALPHA != 0 && inBitmap.height > inBitmap.width) {
      Timber.d("Processing image")
      val outBitmap = Bitmap.createBitmap(inBitmap, 0, 0, inBitmap.width, inBitmap.width)
      for (x in 0 until outBitmap.width) {
        for (y in 0 until outBitmap.height) {
          // Each pixel is MASK_COLOR OR-ed with the source pixel XOR MASK_ALPHA. The crop starts
          // at (0,0), so source and output coordinates match.
          outBitmap.setPixel(x, y, MASK_COLOR or (inBitmap.getPixel(x, y) xor MASK_ALPHA))
        }
      }
      return outBitmap
    }
    return inBitmap
  }
}
