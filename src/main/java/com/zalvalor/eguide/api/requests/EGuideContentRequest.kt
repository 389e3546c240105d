/*
 * Fetches one e-guide's content from a URL the caller gives as a GET request, which GsonRequest
 * parses into EGuideContent and sends with authorization when the account is logged in.
 */
package com.zalvalor.eguide.api.requests

import com.android.volley.Response
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.login.AccountManager

class EGuideContentRequest(
    url: String,
    errorListener: Response.ErrorListener?,
    listener: (EGuideContent) -> Unit,
    accountManager: AccountManager?)
    : GsonRequest<EGuideContent>(
        url = url,
        errorListener = errorListener,
        listener = listener,
        accountManager = accountManager,
        cls = EGuideContent::class)
