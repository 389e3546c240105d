/*
 * Shows one image taken from the starting intent, given either as a source string or as raw bytes.
 * onCreate reads the string first, decoding base64 in place or loading it over the network with a
 * progress indicator, then applies any bytes. With neither extra the view stays empty.
 */
package com.zalvalor.eguide.images

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.setNetworkImage
import com.zalvalor.eguide.utils.addSimpleBreadcrumb
import com.zalvalor.eguide.utils.asBitmap
import com.zalvalor.eguide.utils.decodeBase64
import com.zalvalor.eguide.utils.isBase64

class ImageActivity : BaseActivity() {

    companion object {
        /**
         * The keys are private, so intents for this screen should come from the createIntent
         * overloads.
         */
        private const val EXTRA_IMG_SRC = "img-src"
        private const val EXTRA_IMG_BYTES = "img-bytes"

        fun createIntent(context: Context, imgSrc: String): Intent =
                Intent(context, ImageActivity::class.java).putExtra(EXTRA_IMG_SRC, imgSrc)

        fun createIntent(context: Context, imageData: ByteArray): Intent =
                Intent(context, ImageActivity::class.java).putExtra(EXTRA_IMG_BYTES, imageData)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image)

        val image = findViewById<ImageView>(R.id.img)

        intent.getStringExtra(EXTRA_IMG_SRC)?.run {
            when {
                isBase64() -> image.setImageBitmap(decodeBase64().asBitmap())
                else -> {
                    val imageLoader = megApplication.volley.imageLoader
                    // Progress is tied to the image view and is hidden only by the finish callback
                    // of the network load.
                    setProgressVisible(true, R.id.img)
                    addSimpleBreadcrumb("Loading image", mapOf("src" to this))
                    image.setNetworkImage(imageLoader, this,
                            errorListener = this@ImageActivity,
                            onFinishedListener = { setProgressVisible(false, R.id.img) }
                    )
                }
            }
        }

        // Runs after the string branch, so if both extras are present the bitmap from the bytes
        // replaces a base64 one.
        intent.getByteArrayExtra(EXTRA_IMG_BYTES)?.run {
            image.setImageBitmap(asBitmap())
        }
    }

}
