/*
 * Shows sections in the item_subsection layout, leaving ArrayAdapter to inflate each row and bind
 * its text. When a tint color is given, getView recolors the row's text view and its compound
 * drawables. A null tint leaves rows as inflated.
 */
package com.zalvalor.eguide.section

import android.content.Context
import android.support.annotation.ColorInt
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.Section

/**
 * ArrayAdapter that tints elements.
 * */
class SubSectionAdapter(context: Context,
                        sections: Array<Section>,
                        @ColorInt val tintColor: Int?)
    : ArrayAdapter<Section>(context, R.layout.item_subsection, sections) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = super.getView(position, convertView, parent)

        if (tintColor != null) {
            view.findViewById<TextView>(R.id.text).let { textView ->
                textView.setTextColor(tintColor)
                // compoundDrawables has four slots, and unset slots are null, hence the safe call.
                textView.compoundDrawables.forEach { drawable ->
                    drawable?.setTint(tintColor)
                }
            }
        }

        return view
    }
}
