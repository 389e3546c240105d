/*
 * A Volley error listener that puts the text from parseNetworkError into a TextView, makes the
 * view visible, then forwards the error to an optional wrapped listener. The secondary
 * constructors look the TextView up by id in an Activity or adapt a Kotlin lambda into a listener.
 * A null lambda leaves wrapped null.
 */
package com.zalvalor.eguide.utils

import android.app.Activity
import android.support.annotation.IdRes
import android.view.View
import android.widget.TextView

import com.android.volley.Response
import com.android.volley.VolleyError
import com.zalvalor.eguide.R

open class ErrorHandler(
    private val tvError: TextView,
    val wrapped: Response.ErrorListener? = null
) : Response.ErrorListener {
    constructor(
        activity: Activity,
        @IdRes tvError: Int = R.id.tvError,
        wrapped: ((VolleyError) -> Unit)? = null
    ) : this(activity.findViewById<TextView>(tvError), wrapped)

    constructor(tvError: TextView, wrapped: ((VolleyError) -> Unit)?) : this(
        tvError,
        wrapped?.let {
            object : Response.ErrorListener {
                override fun onErrorResponse(e: VolleyError) {
                    wrapped(e)
                }
            }
        })

    val context = tvError.context
    override fun onErrorResponse(error: VolleyError) {
        tvError.text = error.parseNetworkError(context)
        tvError.visibility = View.VISIBLE
        wrapped?.onErrorResponse(error)
    }
}
