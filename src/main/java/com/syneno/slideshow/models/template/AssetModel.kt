/*
 * Parcelable image asset record: id, width and height are written and read back in that order, so
 * both sides must stay in step.
 */
package com.syneno.slideshow.models.template

import android.os.Parcel
import android.os.Parcelable

/** An image asset of a template composition: its id and size. */
class AssetModel(var id: String?, var width: Int, var height: Int) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeInt(width)
        out.writeInt(height)
    }

    override fun describeContents() = 0

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, where the platform looks for it.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<AssetModel> {
            override fun createFromParcel(source: Parcel) = AssetModel(source.readString(), source.readInt(), source.readInt())
            override fun newArray(size: Int) = arrayOfNulls<AssetModel>(size)
        }
    }
}
