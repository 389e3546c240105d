/*
 * Posts username and password to LOGIN_URL as form parameters and parses the reply into
 * LoginResponse.
 */
package com.zalvalor.eguide.api.requests

import com.android.volley.Request
import com.android.volley.Response
import com.zalvalor.eguide.api.ApiConstants
import com.zalvalor.eguide.api.models.LoginResponse

class LoginRequest(
    val username: String,
    val password: String,
    listener: (LoginResponse) -> Unit,
    errorListener: Response.ErrorListener?
)
    : GsonRequest<LoginResponse>(
        url = ApiConstants.LOGIN_URL,
        errorListener = errorListener,
        listener = listener,
        cls = LoginResponse::class,
        method = Request.Method.POST) {

    init {
        paramMap["username"] = username
        paramMap["password"] = password

        // Login replies are not cached, so each login reaches the server.
        setShouldCache(false)
    }
}
