/*
 * Requests the e-guide list from EGUIDE_LIST_URL and parses it into EGuideListResponse; when
 * storeResponse is set it also writes the decompressed JSON body to the e-guide list file before
 * parsing.
 */
package com.zalvalor.eguide.api.requests

import android.content.Context
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.zalvalor.eguide.api.ApiConstants
import com.zalvalor.eguide.api.models.paginated.EGuideListResponse
import com.zalvalor.eguide.eguide.getEGuideListFile
import com.zalvalor.eguide.login.AccountManager
import java.io.FileOutputStream

class EGuideListRequest(
        val context: Context,
        errorListener: Response.ErrorListener?,
        accountManager: AccountManager? = null,
        getParams: Map<String, String>? = null,
        val storeResponse: Boolean = false,
        listener: (EGuideListResponse) -> Unit)
    : GsonRequest<EGuideListResponse>(url = ApiConstants.EGUIDE_LIST_URL,
        errorListener = errorListener,
        accountManager = accountManager,
        getParams = getParams,
        listener = listener,
        cls = EGuideListResponse::class) {

    fun saveResponse(response: NetworkResponse) {
        // saveResponse response to file
        if (storeResponse) {
            // unzipData builds a fresh stream over response.data, so copying it here leaves the
            // bytes for the later parse; the file is overwritten each time.
            unzipData(response).use { inputStream ->
                val file = getEGuideListFile(context)
                FileOutputStream(file).use { inputStream.copyTo(it) }
            }
        }
    }

    /**
     * Volley calls this on its worker thread, so the file write stays off the main thread; a null
     * response or body skips saving and still reaches the base parse.
     */
    override fun parseNetworkResponse(response: NetworkResponse?): Response<EGuideListResponse> {
        if (response != null && response.data != null) {
            saveResponse(response)
        }
        return super.parseNetworkResponse(response)
    }
}
