/*
 * Parcelable vehicle reference that writeToParcel and the Parcel constructor, reached through
 * CREATOR, round-trip as name then id.
 */
package com.talvario.ixviria.api.model

import android.os.Parcel
import android.os.Parcelable

data class Vehicle(
        var name: String?,
        var vehicleId: Int?
): Parcelable{
    override fun toString(): String {
        return "$name $vehicleId"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest?.writeString(name)
        // A null vehicleId is written as 0, so it reads back as 0 rather than null.
        dest?.writeInt(vehicleId ?: 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object  {
        @JvmField
        val CREATOR: Parcelable.Creator<Vehicle> = object : Parcelable.Creator<Vehicle> {
            override fun createFromParcel(source: Parcel): Vehicle = Vehicle( source)
            override fun newArray(size: Int): Array<Vehicle?> = arrayOfNulls(size)
        }
    }
    /**
     * Reads the fields in the same order that writeToParcel wrote them, so reordering either side
     * breaks the round trip.
     */
    constructor(src:Parcel): this(
            src.readString(),
            src.readInt()
    )
}
