/*
 * Turns push messages into two-line list rows. The top line holds the message text, and the line
 * below shows the section name, else the information name, else the web link, else empty text. An
 * end-side icon marks the kind of link.
 */
package com.zalvalor.eguide.push

import android.content.Context
import android.support.annotation.DrawableRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.PushMessage

class PushMessageAdapter(context: Context,
                         messages: Array<PushMessage>
) : ArrayAdapter<PushMessage>(context, android.R.layout.simple_list_item_2, messages) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        // Reuses the recycled row when the list passes one in.
        val rowView = convertView ?: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false)

        val message = getItem(position)

        val tvMessage = rowView.findViewById<TextView>(android.R.id.text1)
        val tvDetails = rowView.findViewById<TextView>(android.R.id.text2)

        tvMessage.text = message.message
        tvDetails.text = message.sectionName ?: message.informationName ?: message.webLink ?: ""

        // Types 1 and 2 get the in-app link icon and 3 gets the web icon; 0 means no drawable, and
        // setting it on every bind clears an icon left on a recycled row.
        @DrawableRes val icon = when (message.getLinkType()) {
            1, 2 -> R.drawable.ic_link
            3 -> R.drawable.ic_web_link
            else -> 0
        }

        tvMessage.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,icon, 0)

        return rowView
    }

}
