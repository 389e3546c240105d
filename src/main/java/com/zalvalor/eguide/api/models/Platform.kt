/*
 * Platform model that can be passed through an Android Parcel, displayed by name. writeToParcel
 * writes id, order, name and slug, and the Parcel constructor reads them back in that same order.
 */
package com.zalvalor.eguide.api.models

import android.os.Parcel
import android.os.Parcelable

class Platform(
        id: Int,
        order: Int,
        val name: String,
        val slug: String
) : BaseModel(id, order), Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one order without
     * the other breaks unparceling.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readString()) {
    }

    override fun toString(): String = name

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(order)
        parcel.writeString(name)
        parcel.writeString(slug)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so Android can find it as the Parcelable creator; it also holds the platform
     * string constants.
     */
    companion object CREATOR : Parcelable.Creator<Platform> {

        const val PLATFORM_ALL = "all"
        const val PLATFORM_ANDROID = "android"

        override fun createFromParcel(parcel: Parcel): Platform {
            return Platform(parcel)
        }

        override fun newArray(size: Int): Array<Platform?> {
            return arrayOfNulls(size)
        }
    }
}
