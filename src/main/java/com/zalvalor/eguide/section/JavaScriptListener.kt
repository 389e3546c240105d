/*
 * Turns taps inside a WebView page into native screens: page script calls the two
 * @JavascriptInterface methods, and each builds an Intent and starts an activity with a transition
 * animation. Image taps go to ImageActivity, passing the source string unchanged or, for base64
 * data, decoding it and re-encoding it as JPEG bytes. Table taps forward the table HTML, its
 * heading, the guide slug and the optional section to TableActivity.
 */
package com.zalvalor.eguide.section

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.zalvalor.eguide.R
import com.zalvalor.eguide.TableActivity
import com.zalvalor.eguide.api.models.Section
import com.zalvalor.eguide.images.ImageActivity
import com.zalvalor.eguide.utils.addSimpleBreadcrumb
import com.zalvalor.eguide.utils.asBitmap
import com.zalvalor.eguide.utils.decodeBase64
import com.zalvalor.eguide.utils.format
import com.zalvalor.eguide.utils.isBase64
import com.zalvalor.eguide.utils.toKiloBytes

import java.io.ByteArrayOutputStream

import timber.log.Timber

open class JavaScriptListener(
  val context: Context,
  val eGuideSlug: String,
  val webView: WebView,
  val section: Section? = null
) {

  // The JS_OBJECT_NAME value is used to name our Javascript to Android Java bridge (JavascriptInterface)
  val JS_OBJECT_NAME = "app"

  @JavascriptInterface
  fun onImageClicked(src: String) {

    val intent: Intent = if (src.isBase64()) {
      addSimpleBreadcrumb("Base64 image clicked. Image will be compressed to send it to Image Activity")

      val bitmap = src.decodeBase64().asBitmap()

      // Pass bitmap as compressed jpeg
      val byteArrayOutputStream = ByteArrayOutputStream()
      // Quality 80 of 100 keeps the byte array small, since it travels inside the Intent extras
      // rather than as a source string.
      bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream)
      val bitmapBytes = byteArrayOutputStream.toByteArray()

      Timber.d("Compressed base64 image to ${bitmapBytes.size.toKiloBytes().format()} bytes to pass it into ImageActivity")

      ImageActivity.createIntent(context, bitmapBytes)
    } else {
      addSimpleBreadcrumb("image clicked", mapOf("src" to src))
      ImageActivity.createIntent(context, src)
    }

    // Only the width and height of the visible rectangle are used, with offsets 0,0, so the new
    // screen scales up from the WebView's top-left corner over its visible size.
    val bounds = Rect()
    webView.getGlobalVisibleRect(bounds)

    val options = ActivityOptions.makeScaleUpAnimation(webView, 0, 0, bounds.width(), bounds.height())
    context.startActivity(intent, options.toBundle())
  }

  @JavascriptInterface
  fun onTableClicked(tableHtml: String, tableHeading: String?) {
    val intent = TableActivity.createIntent(context, eGuideSlug, tableHtml, tableHeading, section)

    val options = ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_right, R.anim.slide_out_left)
    context.startActivity(intent, options.toBundle())
  }
}
