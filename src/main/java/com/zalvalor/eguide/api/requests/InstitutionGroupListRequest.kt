/*
 * Requests the institution group list from INSTITUTION_GROUP_LIST_URL into
 * InstitutionGroupListResponse and, when storeResponse is true, first writes the decompressed JSON
 * to the institution group list file.
 */
package com.zalvalor.eguide.api.requests

import android.content.Context
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.zalvalor.eguide.api.ApiConstants
import com.zalvalor.eguide.api.models.paginated.InstitutionGroupListResponse
import com.zalvalor.eguide.eguide.getInstitutionGroupListFile
import com.zalvalor.eguide.login.AccountManager
import java.io.FileOutputStream

class InstitutionGroupListRequest(
        val context: Context,
        errorListener: Response.ErrorListener?,
        listener: (InstitutionGroupListResponse) -> Unit,
        accountManager: AccountManager?,
        val storeResponse: Boolean = false,
        getParams: Map<String, String>? = null
) : GsonRequest<InstitutionGroupListResponse>(
        url = ApiConstants.INSTITUTION_GROUP_LIST_URL,
        errorListener = errorListener,
        listener = listener,
        accountManager = accountManager,
        cls = InstitutionGroupListResponse::class,
        getParams = getParams
) {

    fun saveResponse(response: NetworkResponse) {
        // saveResponse response to file
        if (storeResponse) {
            // unzipData wraps response.data in a new stream on each call, so this copy does not
            // use up the bytes the parse reads next; the file is overwritten.
            unzipData(response).use { inputStream ->
                val file = getInstitutionGroupListFile(context)
                FileOutputStream(file).use { inputStream.copyTo(it) }
            }
        }
    }

    /**
     * Saving happens on Volley's parse thread before the Gson parse, so the file holds the body
     * even if parsing later fails.
     */
    override fun parseNetworkResponse(response: NetworkResponse?): Response<InstitutionGroupListResponse> {
        if (response != null && response.data != null) {
            saveResponse(response)
        }
        return super.parseNetworkResponse(response)
    }
}
