/*
 * Fetches transition categories and transition items from the server with Retrofit, turns them
 * into GifTransition lists for callers, and downloads a chosen transition into
 * AppConst.FOLDER_JSON with AndroidNetworking. getTransition sets each item's fileName, type and
 * local path. downloadTransition reuses fileName and type to pick the saved name and, for DRAW
 * items, the folder passed to ZipFileUtils. isInsideFolder checks local names built from server
 * data before they are tested on disk or written. Fetch results go to lambdas, and download
 * progress goes through DownLoadCallback.
 */
package com.syneno.slideshow.utils

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.DownloadListener
import com.google.gson.Gson
import com.syneno.slideshow.R
import com.syneno.slideshow.activity.MainActivity
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.dialog.DialogDownloadDetail
import com.syneno.slideshow.imagetovideo.Transition
import com.syneno.slideshow.interfaces.music.ServiceInterface
import com.syneno.slideshow.java.PhotorTool
import com.syneno.slideshow.models.DataCategory
import com.syneno.slideshow.models.GifTransition
import com.syneno.slideshow.network.RetrofitInstance
import com.syneno.slideshow.network.model.CategoryOnlineModel
import com.syneno.slideshow.network.model.Respone
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GifTransitionUtils {

    private val gson: Gson = Gson()

    /**
     * Builds the list the caller receives in this order: a fixed "none" entry, then at most one
     * "Random" entry, then one entry per server item. result is invoked only from onResponse,
     * after the whole list is built.
     */
    fun getTransition(parentId: String, moduleId: String, result: (ArrayList<GifTransition>) -> Unit) {
        val service: ServiceInterface = RetrofitInstance.getRetrofitVer2().create(ServiceInterface::class.java)
        service.getItem(parentId).enqueue(object : Callback<Respone> {
            override fun onResponse(call: Call<Respone>, response: Response<Respone>) {
                // A missing body or a null list leaves only the "none" entry, and that single-item
                // list is still passed to result.
                val transitionList = response.body()?.data?.data
                val data = arrayListOf<GifTransition>()
                data.add(
                    GifTransition(
                        "none", "none", "classic",
                        R.color.trans, true, false,
                        Transition.NONE
                    )
                )
                var isRandomAdded = false
                transitionList?.let {
                    for (item in it) {
                        val transition = GifTransition()
                        transition.id = item.id.toString()
                        transition.parentId = parentId
                        transition.displayName = item.name
                        transition.serverName = item.name
                        transition.preview = "https://" + item.icon
                        // Only an explicit is_pro of 0 makes the item free. A null value or any
                        // other number marks it pro.
                        transition.pro = if (item.is_pro != null && item.is_pro == 0) false else true
                        var tranName = ""
                        val customFields = item.custom_fields
                        customFields?.let { fields ->
                            for (field in fields) {
                                if (field.name == "download_file") {
                                    transition.image = "https://" + field.custom_field_value
                                }
                                // Type and name are recomputed for every custom field, so the
                                // values left by the last field are the ones kept. An image URL
                                // containing ".json" makes the item IMAGE, and anything else stays
                                // DRAW.
                                transition.type = Transition.DRAW
                                if (transition.image.contains(".json")) {
                                    transition.type = Transition.IMAGE
                                }
                                tranName = transition.displayName
                                if (transition.image.contains("json")) {
                                    tranName = transition.displayName + ".json"
                                }
                                if (tranName.contains("json")) {
                                    transition.jsonTran = true
                                }

                                var type = Transition.RANDOM_JSON
                                // DRAW items use the bare displayName as their file name, for
                                // example "Heart" rather than "Heart.json". That name matches the
                                // folder that downloadTransition later fills.
                                if (transition.type == Transition.DRAW) {
                                    tranName = transition.displayName
                                    type = Transition.RANDOM_DRAW
                                }
                                // The "Random" entry is added once, using the type of the first transition
                                if (!isRandomAdded) {
                                    data.add(
                                        GifTransition(
                                            "Random_$parentId", "Random", parentId,
                                            R.drawable.ic_random,
                                            true, false, type
                                        )
                                    )
                                    isRandomAdded = true
                                }
                                transition.fileName = tranName
                                val pathFile = AppConst.FOLDER_JSON + tranName
                                // Both checks must pass. The name must resolve inside the folder,
                                // and the file must already exist. Only then does the item count
                                // as local and get its path.
                                val isExists = isInsideFolder(AppConst.FOLDER_JSON, tranName) && File(pathFile).exists()
                                if (isExists) {
                                    transition.localFile = true
                                    transition.path = pathFile
                                }
                            }
                        }
                        data.add(transition)
                    }
                }
                result.invoke(data)
            }

            override fun onFailure(call: Call<Respone>, t: Throwable) {

            }
        })
    }

    private fun getNameUrl(url: String): String {
        // Returns the text after the last slash, for example "a/b/c.zip" gives "c.zip". With no
        // slash, lastIndexOf returns -1 and the whole string comes back.
        return url.substring(url.lastIndexOf('/') + 1, url.length)
    }

    /**
     * Resolves both paths canonically so that ".." segments are applied. For example, a name of
     * "../x" under the folder resolves outside the base, so the startsWith test fails. Any
     * exception while resolving also yields false.
     */
    private fun isInsideFolder(folder: String, name: String): Boolean {
        return try {
            val base = File(folder).canonicalFile
            val target = File(folder + name).canonicalFile
            target.path.startsWith(base.path + File.separator)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Asks for categories with the fixed key "2" and maps each one to a DataCategory with an empty
     * fourth field.
     */
    fun getCategoryTransitionJson(result: (List<DataCategory>) -> Unit) {
        val service: ServiceInterface = RetrofitInstance.getRetrofitVer2().create(ServiceInterface::class.java)
        service.getCategoryNew("2").enqueue(object : Callback<Respone> {
            override fun onResponse(call: Call<Respone>, response: Response<Respone>) {
                val categories = ArrayList<DataCategory>()
                val serverCategories: List<CategoryOnlineModel>? = response.body()?.data?.data
                serverCategories?.let {
                    for (item in it) {
                        categories.add(
                            DataCategory(
                                item.id.toString(), item.module_id.toString(), item.name, ""
                            )
                        )
                    }
                    // result is called only when the body holds a category list. An empty list
                    // gives an empty result, and a null list gives no call.
                    result.invoke(categories)
                }
            }

            override fun onFailure(call: Call<Respone>, t: Throwable) {

            }
        })
    }

    fun downloadTransition(transition: GifTransition, callback: DownLoadCallback? = null) {
        // Records the current download in shared AppConst fields before any check, so these fields
        // are set even when the download is then refused.
        AppConst.current_type_download = "Transition"
        AppConst.current_name_item_download = transition.displayName
        MainActivity.logEvent(
            "ItemDownloadShow", "Transition",
            transition.displayName
        )
        PhotorTool.createFolder(AppConst.FOLDER_JSON)
        // A fileName containing "json" is saved as displayName + ".json". Any other name gets
        // ".zip", so a DRAW item "Heart" downloads as "Heart.zip".
        var tranName = transition.fileName
        if (tranName.contains("json")) {
            tranName = transition.displayName + ".json"
        } else {
            tranName = transition.fileName + ".zip"
        }
        // Refuses the download when the saved name resolves outside FOLDER_JSON. For DRAW items,
        // it also refuses when the displayName folder resolves outside it. In both cases the
        // dialog is hidden, the failure is logged, and error is reported with nothing fetched.
        if (!isInsideFolder(AppConst.FOLDER_JSON, tranName) ||
            (transition.type == Transition.DRAW && !isInsideFolder(AppConst.FOLDER_JSON, transition.displayName))
        ) {
            DialogDownloadDetail.instance.hideDialogConnect()
            MainActivity.logEvent(
                "ItemDownloadFailed",
                "Transition", transition.displayName
            )
            callback?.error()
            return
        }
        AndroidNetworking.download(transition.image, AppConst.FOLDER_JSON, tranName)
            .setTag(MusicUtils.MUSIC_DOWNLOAD_TAG)
            .build()
            .setDownloadProgressListener { bytesDownloaded, totalBytes ->
                callback?.progress(bytesDownloaded, totalBytes)
            }
            .startDownload(object : DownloadListener {
                override fun onDownloadComplete() {
                    // DRAW items pass the downloaded archive and the displayName folder to
                    // ZipFileUtils.zipFile on the IO dispatcher. complete is then delivered on the
                    // main thread, with the path pointing at that folder.
                    if (transition.type == Transition.DRAW) {
                        CoroutineScope(Dispatchers.IO).launch {
                            ZipFileUtils.zipFile(
                                AppConst.FOLDER_JSON + tranName,
                                AppConst.FOLDER_JSON + transition.displayName
                            )

                            withContext(Dispatchers.Main) {
                                val tran = GifTransition(transition)
                                tran.path = AppConst.FOLDER_JSON + transition.displayName
                                tran.localFile = true
                                callback?.complete(tran)
                            }
                        }
                        // Returning here stops the non-DRAW branch from also reporting complete,
                        // because the coroutine finishes later.
                        return
                    }

                    // complete receives a GifTransition built from the given one, with its path
                    // set to the saved file.
                    val tran = GifTransition(transition)
                    tran.path = AppConst.FOLDER_JSON + tranName
                    tran.localFile = true
                    callback?.complete(tran)
                }

                override fun onError(anError: ANError?) {
                    DialogDownloadDetail.instance.hideDialogConnect()
                    MainActivity.logEvent(
                        "ItemDownloadFailed",
                        "Transition", transition.displayName
                    )
                    callback?.error()
                }
            })
    }

    /**
     * Every method has an empty default body, so implementers override only the events they need.
     */
    interface DownLoadCallback {
        fun progress(download: Long, total: Long) {}

        fun complete(gif: GifTransition) {}

        fun error() {}
    }
}
