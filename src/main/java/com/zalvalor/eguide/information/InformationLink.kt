/*
 * Pairs a list label with an action run against a Context; toString gives the label.
 */
package com.zalvalor.eguide.information

import android.content.Context

class InformationLink(val name: String, val onClick: (Context) -> Unit) {
    override fun toString(): String = name
}
