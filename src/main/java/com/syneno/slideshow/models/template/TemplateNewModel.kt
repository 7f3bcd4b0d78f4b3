/*
 * Holds one slideshow template's display data, asset references and music settings, and flattens
 * it into an Android Parcel. writeToParcel writes the fields in a fixed sequence, and
 * CREATOR.createFromParcel reads them back in exactly that sequence, so the two form one layout
 * that must change together. Booleans travel as ints and the enum travels as its name. Nullable
 * values use either Parcel's own null handling or an explicit presence int. Nested AssetModel and
 * Music values are delegated to their own Parcelable code.
 */
package com.syneno.slideshow.models.template

import android.os.Parcel
import android.os.Parcelable
import com.syneno.slideshow.enumm.TEMPLATE_TAG
import com.syneno.slideshow.models.music.Music

/**
 * As a data class, equals, hashCode and copy cover every constructor property, and all of them are
 * vars, so mutating an instance changes its hash.
 */
data class TemplateNewModel(
    var coreName: String = "",
    var name: String = "Sugar cake & black cherry",
    var isPro: Boolean = false,
    var previewImage: String = "",
    var templateUrl: String = "https://firebasestorage.googleapis.com/v0/b/YOUR_BUCKET.appspot.com/o/KB2.json?alt=media&token=YOUR_TOKEN",
    var numberImage: Int = 0,
    var numberImagePreview: String = "",
    var musicName: String = "You belong with me, You belong with me",
    var templateTag: TEMPLATE_TAG = TEMPLATE_TAG.NONE,
    var timeString: String = "--:--",
    var duration: Float = 0f,
    var durationString: String = "",
    var templatePath: String = "",
    var listImageConstant: List<String>? = null,
    var musicPath: String? = null,
    var parentId: String = "",
    var templateId: String = "",
    var moduleId: String = "",
    var music: Music? = null,
    var isLocalFile: Boolean = false,
    var isLoadSuccess: Boolean = true,
    var isTesting: Boolean = false,
    var assetName: String = "",
    var listAsset: ArrayList<AssetModel>? = null,
    var musicRes: Int? = null,
    var isShowInDebug: Boolean = false,
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Any field added, removed or reordered here must be mirrored in createFromParcel. Parcel
     * stores values by position with no names, so a mismatch shifts every later read.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.apply {
            writeString(coreName)
            writeString(name)
            // Booleans are written as 1 or 0; the reader maps 0 to false and any other int to
            // true.
            writeInt(
                when (isPro) {
                    true -> 1
                    else -> 0
                }
            )
            writeString(previewImage)
            writeString(templateUrl)
            writeInt(numberImage)
            writeString(numberImagePreview)
            writeString(musicName)
            // The enum is stored by its constant name, so a name with no matching TEMPLATE_TAG
            // constant makes valueOf throw on read.
            writeString(templateTag.name)
            writeString(timeString)
            writeFloat(duration)
            writeString(durationString)
            writeString(templatePath)
            // writeStringList records a null list as length -1, which createStringArrayList turns
            // back into null, so no presence flag is needed here.
            writeStringList(listImageConstant)
            writeString(musicPath)
            writeString(parentId)
            writeString(templateId)
            writeString(moduleId)
            // writeParcelable writes the Music class name before its data, or a null marker when
            // music is null; readParcelable uses this to rebuild the object or return null.
            writeParcelable(music, flags)
            writeInt(
                when (isLocalFile) {
                    true -> 1
                    else -> 0
                }
            )
            writeInt(
                when (isLoadSuccess) {
                    true -> 1
                    else -> 0
                }
            )
            writeInt(
                when (isTesting) {
                    true -> 1
                    else -> 0
                }
            )
            writeString(assetName)
            // Nullable values are preceded by a presence flag (0 = null)
            if (listAsset == null) {
                writeInt(0)
            } else {
                writeInt(1)
                // For a two-element list the layout is 1, 2, then the two AssetModel records back
                // to back. An empty list gives 1, 0 and reads back as an empty list, not null.
                writeInt(listAsset?.size ?: 0)
                listAsset?.forEach { assetModel ->
                    assetModel.writeToParcel(out, flags)
                }
            }
            if (musicRes == null) {
                writeInt(0)
            } else {
                // For musicRes = 5 the parcel holds 1 then 5; for null it holds only 0.
                writeInt(1)
                writeInt(musicRes ?: 0)
            }
            writeInt(
                when (isShowInDebug) {
                    true -> 1
                    else -> 0
                }
            )
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TemplateNewModel> =
            object : Parcelable.Creator<TemplateNewModel> {
                override fun createFromParcel(source: Parcel): TemplateNewModel {
                    return source.run {
                        // Each !! assumes the writer stored a non-null string, which holds because
                        // these properties are non-null. A null here means the stream is out of
                        // step with writeToParcel, and it throws NullPointerException.
                        val coreName = readString()!!
                        val name = readString()!!
                        val isPro = when (readInt()) {
                            1 -> true
                            0 -> false
                            else -> true
                        }
                        val previewImage = readString()!!
                        val templateUrl = readString()!!
                        val numberImage = readInt()
                        val numberImagePreview = readString()!!
                        val musicName = readString()!!
                        val templateTag = TEMPLATE_TAG.valueOf(readString()!!)
                        val timeString = readString()!!
                        val duration = readFloat()
                        val durationString = readString()!!
                        val templatePath = readString()!!
                        val listImageConstant = createStringArrayList()
                        val musicPath = readString()
                        val parentId = readString()!!
                        val templateId = readString()!!
                        val moduleId = readString()!!
                        val music =
                            readParcelable<Music>(TemplateNewModel::class.java.classLoader)
                        val isLocalFile = when (readInt()) {
                            1 -> true
                            0 -> false
                            else -> true
                        }
                        val isLoadSuccess = when (readInt()) {
                            1 -> true
                            0 -> false
                            else -> true
                        }
                        val isTesting = when (readInt()) {
                            1 -> true
                            0 -> false
                            else -> true
                        }
                        val assetName = readString()!!
                        // This reads the presence flag, then the size, then calls
                        // AssetModel.CREATOR once per element. It only lines up if AssetModel's
                        // reader consumes exactly what its writeToParcel produced.
                        val listAsset = when (readInt()) {
                            0 -> null
                            else -> {
                                val listAssetSize = readInt()
                                val listAssetTemp = ArrayList<AssetModel>(listAssetSize)
                                repeat(listAssetSize) {
                                    listAssetTemp.add(AssetModel.CREATOR.createFromParcel(this))
                                }
                                listAssetTemp
                            }
                        }
                        val musicRes = when (readInt()) {
                            0 -> {
                                null
                            }
                            else -> {
                                readInt()
                            }
                        }
                        val isShowInDebug = when (readInt()) {
                            1 -> true
                            0 -> false
                            else -> true
                        }
                        // Arguments are passed by position, so their order must match the
                        // constructor's parameters; swapping two adjacent String or Boolean values
                        // would still compile.
                        TemplateNewModel(
                            coreName,
                            name,
                            isPro,
                            previewImage,
                            templateUrl,
                            numberImage,
                            numberImagePreview,
                            musicName,
                            templateTag,
                            timeString,
                            duration,
                            durationString,
                            templatePath,
                            listImageConstant,
                            musicPath,
                            parentId,
                            templateId,
                            moduleId,
                            music,
                            isLocalFile,
                            isLoadSuccess,
                            isTesting,
                            assetName,
                            listAsset, musicRes,
                            isShowInDebug
                        )
                    }
                }

                // The framework calls this to allocate typed arrays when unparcelling arrays of
                // this model; every slot starts null.
                override fun newArray(size: Int): Array<TemplateNewModel?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
