/*
 * Checks how parseNetworkError turns Volley failures into user messages, on a live screen and as a
 * table of inputs, and that an auth failure shows its message in a dialog and logs the user out.
 */
package com.zalvalor.eguide.utils

import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.android.volley.AuthFailureError
import com.android.volley.NetworkResponse
import com.android.volley.NoConnectionError
import com.android.volley.ServerError
import com.android.volley.VolleyError
import com.zalvalor.eguide.AppDriver.app
import com.zalvalor.eguide.AppDriver.idleUntil
import com.zalvalor.eguide.AppDriver.launch
import com.zalvalor.eguide.AppTest
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.LoginResponse
import com.zalvalor.eguide.information.InformationListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class NetworkErrorTest : AppTest() {

    /**
     * Builds a ServerError whose response carries only the status code, with an empty body,
     * notModified false, 0 ms network time and no headers.
     */
    private fun status(code: Int) = ServerError(NetworkResponse(code, ByteArray(0), false, 0, emptyList()))

    @Test
    fun `a failed load shows the message for its status`() {
        // The load for this slug is expected to fail with status 404.
        val activity = launch<InformationListActivity>(InformationListActivity.createIntent(app, "withdrawn-guide"))
        val error = activity.findViewById<TextView>(R.id.tvError)
        idleUntil { error.visibility == View.VISIBLE }
        assertEquals("The content was not found.", error.text.toString())
    }

    @Test
    fun `each status and failure has its own message`() {
        // The lists pair up by position: 401 and AuthFailureError share one message, a VolleyError
        // with no message gives the unknown-error text, and one with a message returns that
        // message unchanged.
        assertEquals(
                listOf("The request was not valid.", "You are not authorised to see this content. Please log in.",
                        "The content was not found.", "The server had an error. Please try again later.",
                        "No internet connection.", "You are not authorised to see this content. Please log in.",
                        "An unknown error occurred.", "timeout"),
                listOf(status(400), status(401), status(404), status(500), NoConnectionError(), AuthFailureError(),
                        VolleyError(), VolleyError("timeout")).map { it.parseNetworkError(app) })
    }

    @Test
    fun `an auth failure on any screen shows the error and logs out`() {
        app.accountManager.setUserLoggedIn(LoginResponse("editor", "k3y-editor", setOf("heart-guide")))
        val activity = launch<InformationListActivity>(InformationListActivity.createIntent(app, "heart-guide"))
        // Calls the handler directly, so no request is made; the dialog and the logout must both
        // come from onErrorResponse.
        activity.onErrorResponse(AuthFailureError())
        // Reads the most recently shown dialog, and the cast fails unless it is the
        // support-library AlertDialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("You are not authorised to see this content. Please log in.",
                dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(app.accountManager.isLoggedIn)
    }
}
