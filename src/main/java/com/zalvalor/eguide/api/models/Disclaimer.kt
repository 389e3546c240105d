/*
 * Carries one platform's terms-and-conditions text and lets it be passed in Android Parcels; the
 * Parcel constructor must read id, order, text, name, slug and platform in exactly the order
 * writeToParcel writes them.
 */
package com.zalvalor.eguide.api.models

import android.os.Parcel
import android.os.Parcelable

/**
 * Terms and Conditions
 */
class Disclaimer(
        id: Int,
        order: Int,
        val text: String,
        val name: String,
        val slug: String,
        val platform: Platform
) : BaseModel(id, order),
        Parcelable {

    /**
     * Platform is read with its own class loader so the nested Parcelable can be rebuilt.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readParcelable(Platform::class.java.classLoader))

    override fun toString() = name

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(order)
        parcel.writeString(text)
        parcel.writeString(name)
        parcel.writeString(slug)
        parcel.writeParcelable(platform, flags)
    }

    /**
     * Nothing special such as file descriptors is written, hence 0.
     */
    override fun describeContents(): Int = 0

    /**
     * Named CREATOR so Android finds the static CREATOR field it needs to rebuild a Disclaimer.
     */
    companion object CREATOR : Parcelable.Creator<Disclaimer> {
        override fun createFromParcel(parcel: Parcel): Disclaimer = Disclaimer(parcel)

        override fun newArray(size: Int): Array<Disclaimer?> = arrayOfNulls(size)
    }
}
