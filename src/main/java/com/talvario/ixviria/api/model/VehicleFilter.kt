/*
 * Carries a user's named vehicle list through a Parcel; CREATOR hands each incoming Parcel to the
 * secondary constructor, which mirrors writeToParcel.
 */
package com.talvario.ixviria.api.model

import android.os.Parcel
import android.os.Parcelable

data class VehicleFilter(val userId: Int, var name: String?, var vehicles: MutableList<Vehicle>) : Parcelable {

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<VehicleFilter> = object : Parcelable.Creator<VehicleFilter> {
            override fun createFromParcel(source: Parcel): VehicleFilter {
                return VehicleFilter(source)
            }

            override fun newArray(size: Int): Array<VehicleFilter?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest?.writeInt(userId)
        dest?.writeString(name)
        dest?.writeTypedList(vehicles)
    }


    /**
     * Reads must follow the write order of id, name, then list; vehicles starts empty and
     * readTypedList fills it using Vehicle.CREATOR.
     */
    constructor(source: Parcel) : this(source.readInt(), source.readString(), java.util.ArrayList<Vehicle>()) {
        source.readTypedList<Vehicle>(vehicles, Vehicle.CREATOR)
    }
}
