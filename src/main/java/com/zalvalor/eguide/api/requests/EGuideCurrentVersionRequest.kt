/*
 * Builds the current-version lookup for one e-guide by formatting its slug into
 * EGUIDE_CURRENT_VERSION_URL, then lets GsonRequest send it as a GET, with authorization when
 * logged in, and parse the reply into EGuideMeta.
 */
package com.zalvalor.eguide.api.requests

import com.android.volley.Response
import com.zalvalor.eguide.api.ApiConstants
import com.zalvalor.eguide.api.models.EGuideMeta
import com.zalvalor.eguide.login.AccountManager

class EGuideCurrentVersionRequest(
    eGuideSlug: String,
    errorListener: Response.ErrorListener?,
    listener: (EGuideMeta) -> Unit,
    accountManager: AccountManager?)
    : GsonRequest<EGuideMeta>(
        url = ApiConstants.EGUIDE_CURRENT_VERSION_URL.format(eGuideSlug),
        errorListener = errorListener,
        listener = listener,
        accountManager = accountManager,
        cls = EGuideMeta::class)
