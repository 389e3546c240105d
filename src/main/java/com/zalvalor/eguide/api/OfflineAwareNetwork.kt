/*
 * Serves image requests from already downloaded files when one exists, and sends every other
 * request to the network.
 */
package com.zalvalor.eguide.api

import android.content.Context
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HttpStack
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.ImageRequest
import com.zalvalor.eguide.eguide.getDownloadedImageFile

class OfflineAwareNetwork(val context: Context, httpStack: HttpStack = HurlStack()) : BasicNetwork(httpStack) {
	override fun performRequest(request: Request<*>): NetworkResponse {
		if (request is ImageRequest) {
			val image = getDownloadedImageFile(context, request.url)
			// A missing file is not an error; the request simply goes on to HTTP through
			// BasicNetwork.
			if (image.exists()) {
				return NetworkResponse(image.readBytes())
			}
		}
		return super.performRequest(request)
	}
}
