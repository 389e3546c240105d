/*
 * Holds a name and text and is Parcelable so it can be sent as an intent extra. Secondary
 * constructors copy the same two fields from Disclaimer and Information.
 */
package com.zalvalor.eguide.information

import android.os.Parcel
import android.os.Parcelable
import com.zalvalor.eguide.api.models.Disclaimer
import com.zalvalor.eguide.api.models.Information

data class SimpleInformation(val name: String, val text: String) : Parcelable {
    override fun toString(): String = name

    constructor(disclaimer: Disclaimer) : this(disclaimer.name, disclaimer.text)

    constructor(information: Information) : this(information.name, information.text)

    /**
     * Reads name then text, matching the order writeToParcel writes them; swapping either side
     * would swap the fields.
     */
    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(text)
    }

    override fun describeContents(): Int = 0

    /**
     * Parcelable needs a creator named CREATOR to rebuild instances, as getParcelableExtra does.
     */
    companion object CREATOR : Parcelable.Creator<SimpleInformation> {
        override fun createFromParcel(parcel: Parcel): SimpleInformation = SimpleInformation(parcel)

        override fun newArray(size: Int): Array<SimpleInformation?> = arrayOfNulls(size)
    }
}
