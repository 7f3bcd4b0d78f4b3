/*
 * Builds theme lists from a remote catalogue and fetches the files a chosen theme needs. getTheme
 * and getCategoryThemeJson enqueue requests, map each reply into models, store the result in Hawk
 * under a key, and answer from that stored copy when a request fails. downLoadTheme works out
 * which of the theme zip, its transition file and its music are missing on disk, downloads them
 * together in one queue, and passes downloaded archives to ZipFileUtils.zipFile in the background.
 * It reports summed progress, errors and completion through DownLoadCallback, and
 * nameFileTransition carries the transition file name from the setup code to the shared download
 * listener.
 */
package com.syneno.slideshow.utils

import android.util.Log
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloadQueueSet
import com.liulishuo.filedownloader.FileDownloader
import com.orhanobut.hawk.Hawk
import com.syneno.slideshow.R
import com.syneno.slideshow.activity.MainActivity
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.enumm.TYPE_EDIT
import com.syneno.slideshow.imagetovideo.GlobalDef
import com.syneno.slideshow.imagetovideo.Transition
import com.syneno.slideshow.interfaces.music.ServiceInterface
import com.syneno.slideshow.java.PhotorThread
import com.syneno.slideshow.java.PhotorTool
import com.syneno.slideshow.models.DataCategory
import com.syneno.slideshow.models.GifTheme
import com.syneno.slideshow.models.GifTransition
import com.syneno.slideshow.models.music.Music
import com.syneno.slideshow.models.theme_online.DownloadModel
import com.syneno.slideshow.network.RetrofitInstance
import com.syneno.slideshow.network.model.Respone
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class GifThemeUtils {
    /**
     * Written by downLoadTheme before its tasks are built and read again in the listener's
     * completed, so a second downLoadTheme call on the same instance overwrites the name an
     * earlier, still running download uses.
     */
    var nameFileTransition = ""
    private val TAG = "GifThemeUtils111"
    /**
     * result receives a list whose first entry is a fixed "none" theme, followed by one entry per
     * remote item in reply order.
     */
    fun getTheme(
        parentId: String,
        listMusic: ArrayList<Music>?,
        mapTransition: HashMap<String, ArrayList<GifTransition>>?,
        result: (ArrayList<GifTheme>) -> Unit
    ) {
        // The cache is read before the request so that onFailure can serve the list stored by an
        // earlier successful call. A reply without a body (an error status) counts as a failure.
        // If the request fails and there is no cached list, or it is empty, result is never invoked.
        val cache = Hawk.get<ArrayList<GifTheme>>(parentId)


        val call: Call<Respone> = RetrofitInstance.getRetrofitVer2().create(
            ServiceInterface::class.java
        ).getItem(parentId)
        call.enqueue(object : Callback<Respone> {
            override fun onResponse(call: Call<Respone>, response: Response<Respone>) {
                // The elvis returns the value of onFailure, so a missing body, data or inner data
                // all fall back to the cached list, exactly like a network failure.
                val list = response.body()?.data?.data ?: return onFailure(call, HttpException(response))
                val listGifTheme = ArrayList<GifTheme>()
                listGifTheme.add(
                    GifTheme(
                        "none",
                        "none",
                        "classic",
                        R.color.trans,
                        true,
                        false,
                        Transition.NONE
                    )
                )

                list?.forEach {
                    val item = GifTheme()
                    item.id = it.id.toString()
                    item.name = it.name
                    item.image = "https://" + it.icon
                    item.otherFile = "https://" + FunctionUtils.getValueFromCustomField("download_file", it.custom_fields)

                    item.transition = FunctionUtils.getValueFromCustomField("theme_transition", it.custom_fields)
                    item.music = FunctionUtils.getValueFromCustomField("music_name", it.custom_fields)

                    // Names are compared after replaceAllSpace on both sides. The break leaves
                    // only the inner list, so scanning goes on through the remaining lists of the
                    // map and a later match in another list replaces an earlier one.
                    mapTransition?.values?.forEach { transitions ->
                        for (transition in transitions) {
                            if (transition.displayName != null && PhotorTool.replaceAllSpace(transition.displayName) ==
                                PhotorTool.replaceAllSpace(item.transition)
                            ) {
                                item.gifTransition = transition
                                break
                            }
                        }
                    }
                    // There is no break here, so when several entries in listMusic match, the last
                    // one wins.
                    listMusic?.forEach { musicTemp ->
                        if (PhotorTool.replaceAllSpace(item.music) == PhotorTool.replaceAllSpace(musicTemp.name)) {
                            item.musicModel = musicTemp
                        }
                    }

                    // A null is_pro is read as 1, so an item without the flag is marked pro; only
                    // an explicit 0 makes it free.
                    item.isPro = (it.is_pro ?: 1) != 0
                    item.fileName = getNameUrl(item.image)
                    item.type = Transition.IMAGE
                    val pathTheme = "${GlobalDef.PATH_FOLDER_EXTRACT_THEMES}/${item.name}"
                    // item.name comes from the reply and becomes part of a path; a name such as
                    // "../x" resolves outside the extract folder, so such a theme gets no
                    // themePath and is not local.
                    val isThemePathInside = isInsideFolder(GlobalDef.PATH_FOLDER_EXTRACT_THEMES, pathTheme)
                    if (isThemePathInside && File(pathTheme).exists()) {
                        item.themePath = pathTheme
                    }

                    // The theme counts as local only if its extracted folder exists and any
                    // matched transition and music are local too; a transition or music that
                    // matched nothing leaves the flag untouched.
                    var isLoadFileSuccess = isThemePathInside && File(pathTheme).exists()

                    if (item.gifTransition != null && !item.gifTransition.localFile) {
                        isLoadFileSuccess = false
                    }
                    if (item.musicModel != null && !item.musicModel.localFile) {
                        isLoadFileSuccess = false
                    }
                    item.localFile = isLoadFileSuccess

                    item.isJson = true
                    listGifTheme.add(item)
                }

                // The whole list, including the "none" entry, is stored under parentId, the same
                // key the next call reads as its cache.
                Hawk.put(parentId, listGifTheme)

                result.invoke(listGifTheme)

            }

            override fun onFailure(call: Call<Respone>, t: Throwable) {
                if (cache != null && cache.isNotEmpty()) {
                    result.invoke(cache)
                }

            }
        })
    }

    /**
     * If there is no slash, lastIndexOf returns -1 and the whole string is returned.
     */
    private fun getNameUrl(s: String): String {
        return s.substring(s.lastIndexOf('/') + 1, s.length)
    }

    /**
     * Both paths are canonicalised, so ".." segments are resolved before comparing. Appending the
     * separator makes a sibling such as "themes2" fail against a base "themes", and the base
     * itself also fails. Any exception during canonicalisation gives false.
     */
    private fun isInsideFolder(base: String, path: String): Boolean {
        return try {
            val baseDir = File(base).canonicalFile
            val target = File(path).canonicalFile
            target.path.startsWith(baseDir.path + File.separator)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Requests the category list for type "3" and stores the mapped result under
     * "KEY_LIST_CATE_THEME" for use when a later request fails.
     */
    fun getCategoryThemeJson(result: (List<DataCategory>) -> Unit) {
        val call = RetrofitInstance.getRetrofitVer2().create(
            ServiceInterface::class.java
        )
            .getCategoryNew("3")
        call.enqueue(object : Callback<Respone> {
            override fun onResponse(call: Call<Respone>, response: Response<Respone>) {
                val allCategory = response.body()?.data?.data ?: return onFailure(call, HttpException(response))

                val listCategoryModel = ArrayList<DataCategory>()
                allCategory?.also {
                    // reverse works in place, so categories come out in the opposite order to the
                    // reply's.
                    it.reverse()
                    it.forEach { category ->
                        val model = DataCategory(category.id.toString(), "3", category.name, "")
                        listCategoryModel.add(model)
                    }

                }
                Hawk.put("KEY_LIST_CATE_THEME", listCategoryModel)

                result.invoke(listCategoryModel)
            }

            override fun onFailure(call: Call<Respone>, t: Throwable) {
                // Returns the list stored by the last success, or an empty list if none was
                // stored; unlike getTheme, result is invoked even when nothing is cached.
                result.invoke(Hawk.get("KEY_LIST_CATE_THEME", ArrayList()))

            }
        })
    }

    /**
     * The current item is recorded in AppConst and an event is logged before any checks, so both
     * happen even when the call ends in error or completes at once.
     */
    fun downLoadTheme(gif: GifTheme, callback: DownLoadCallback? = null) {
        AppConst.current_type_download = "Themes"
        AppConst.current_name_item_download = gif.name
        MainActivity.logEvent(
            "ItemDownloadShow",
            "Themes",
            gif.name
        )
        PhotorTool.createFolder(AppConst.FOLDER_Video)
        PhotorTool.createFolder(GlobalDef.DEFAULT_FOLDER_OUTPUT_ZIP)
        PhotorTool.createFolder(AppConst.FOLDER_JSON)
        PhotorTool.createFolder(AppConst.FOLDER_TEMP_MUSIC)

        // For a theme named "Love" the zip is "Love.zip". Both the zip path and the extract folder
        // must resolve inside their folders, otherwise error is called and nothing is queued.
        gif.zipName = gif.name + ".zip"
        if (!isInsideFolder(GlobalDef.DEFAULT_FOLDER_OUTPUT_ZIP, GlobalDef.DEFAULT_FOLDER_OUTPUT_ZIP + gif.zipName) ||
            !isInsideFolder(GlobalDef.PATH_FOLDER_EXTRACT_THEMES, GlobalDef.PATH_FOLDER_EXTRACT_THEMES + "/" + gif.name)
        ) {
            callback?.error()
            return
        }
        val listDownload = ArrayList<DownloadModel>()
        // An existing zip is neither downloaded nor handed to ZipFileUtils by this call.
        if (!File(GlobalDef.DEFAULT_FOLDER_OUTPUT_ZIP + gif.zipName).exists()) {
            listDownload.add(
                DownloadModel(
                    TYPE_EDIT.THEME,
                    gif.otherFile
                )
            )
        }

        if (gif.gifTransition != null && !gif.gifTransition.localFile) {

            gif.gifTransition?.apply {
                // A fileName containing "json" makes the local file the display name plus ".json",
                // otherwise the file name plus ".zip": fileName "heart.json" with displayName
                // "Heart" gives "Heart.json", fileName "heart" gives "heart.zip".
                nameFileTransition = if (this.fileName.contains("json")) {
                    "$displayName.json"
                } else "${fileName}.zip"

            }
            // The second check covers the folder named after displayName, which the DRAW branch of
            // completed writes into.
            if (!isInsideFolder(AppConst.FOLDER_JSON, AppConst.FOLDER_JSON + nameFileTransition) ||
                !isInsideFolder(AppConst.FOLDER_JSON, AppConst.FOLDER_JSON + "${gif.gifTransition.displayName}")
            ) {
                callback?.error()
                return
            }
            if (!File(AppConst.FOLDER_JSON + nameFileTransition).exists()) {
                listDownload.add(
                    DownloadModel(
                        TYPE_EDIT.TRANSITION,
                        gif.gifTransition!!.image
                    )
                )
            }
        }
        if (gif.musicModel != null && !gif.musicModel.localFile) {
            if (!isInsideFolder(AppConst.FOLDER_TEMP_MUSIC, AppConst.FOLDER_TEMP_MUSIC + gif.musicModel.fileName)) {
                callback?.error()
                return
            }
            if (!File(AppConst.FOLDER_TEMP_MUSIC + gif.musicModel.fileName).exists()) {
                listDownload.add(
                    DownloadModel(
                        TYPE_EDIT.MUSIC,
                        gif.musicModel.audio
                    )
                )
            }
        }

        // With nothing missing, complete gets the unchanged gif at once and no task is started.
        if (listDownload.size == 0) {
            callback?.complete(gif)
            return
        }

        // Per-task byte counts are kept apart so progress can report their sum. totalByte starts
        // at 1, so the total is never zero, and each task's size is added once, guarded by its
        // isPlus flag. With a 1000-byte theme and a 500-byte music file the total becomes 1501;
        // with the theme at 400 and the music at 100, progress reports (500, 1501).
        var currentByteTheme = 0L
        var currentByteTran = 0L
        var currentByteMusic = 0L

        var currentByte = 0L
        var totalByte = 1L
        // Counts finished tasks; completion fires when it reaches listDownload.size, the number of
        // tasks queued.
        var numberTaskSuccess = 0
        // A failed task keeps the theme from counting as local, as getTheme counts it.
        var isFailed = false
        var isPlusTheme = false
        var isPlusTran = false
        var isPlusMusic = false

        val fileDownloadListener: FileDownloadListener = object : FileDownloadListener() {

            override fun pending(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {

            }

            override fun progress(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
                if (task == null) return
                // Tags are the ones set when tasks are created below; a task with any other tag
                // changes no count.
                if (task.tag == "theme") {
                    if (!isPlusTheme) {
                        isPlusTheme = true
                        totalByte += (totalBytes)
                    }
                    currentByteTheme = soFarBytes.toLong()

                } else if (task.tag == "tran") {
                    if (!isPlusTran) {
                        isPlusTran = true
                        totalByte += (totalBytes)
                    }
                    currentByteTran = soFarBytes.toLong()
                } else if (task.tag == "music") {
                    if (!isPlusMusic) {
                        isPlusMusic = true
                        totalByte += (totalBytes)
                    }

                    currentByteMusic = soFarBytes.toLong()
                }
                currentByte = currentByteTheme + currentByteTran + currentByteMusic

                callback?.progress(currentByte, totalByte)

            }

            override fun completed(task: BaseDownloadTask?) {

                if (task == null) return

                if (task.tag == "theme") {

                    PhotorTool.createFolder(GlobalDef.PATH_FOLDER_EXTRACT_THEMES)
                    // The archive and the theme folder are handed to ZipFileUtils.zipFile off the
                    // listener thread; themePath and the counter are set only in onCompleted,
                    // after that work has run.
                    PhotorThread.getInstance().runBackground(object : PhotorThread.IBackground {
                        override fun onCancel() {

                        }

                        override fun doingBackground() {
                            ZipFileUtils.zipFile(
                                GlobalDef.DEFAULT_FOLDER_OUTPUT_ZIP + gif.zipName,
                                GlobalDef.PATH_FOLDER_EXTRACT_THEMES + "/" + gif.name
                            )
                        }

                        override fun onCompleted() {
                            gif.themePath =
                                GlobalDef.PATH_FOLDER_EXTRACT_THEMES + "/" + gif.name
                            gif.localFile = !isFailed
                            numberTaskSuccess++
                            if (numberTaskSuccess == listDownload.size) {
                                callback?.complete(gif)
                            }
                        }
                    })
                } else if (task.tag == "tran") {

                    // Works on a copy of the transition and then replaces gif.gifTransition with a
                    // new object, so the instance that went into the queue is never modified.
                    val item = GifTransition(gif.gifTransition)
                    if (item.type == Transition.DRAW) {
                        // For DRAW transitions the downloaded archive goes to ZipFileUtils.zipFile
                        // on the IO dispatcher, and the new path points at the folder named after
                        // displayName. gif and the counter are then updated on the main
                        // dispatcher.
                        CoroutineScope(Dispatchers.IO).launch {
                            ZipFileUtils.zipFile(
                                AppConst.FOLDER_JSON + nameFileTransition,
                                AppConst.FOLDER_JSON + "${item.displayName}"
                            )
                            withContext(Dispatchers.Main) {
                                val tranNew = GifTransition(item)
                                tranNew.path =
                                    AppConst.FOLDER_JSON + "${item.displayName}"
                                tranNew.localFile = true
                                gif.gifTransition = tranNew
                                numberTaskSuccess++
                                if (numberTaskSuccess == listDownload.size) {
                                    callback?.complete(gif)
                                }
                            }
                        }
                    }else{
                        // Other transition types use the downloaded file itself as their path.
                        val tranNew = GifTransition(item)
                        tranNew.path =
                            AppConst.FOLDER_JSON + nameFileTransition
                        tranNew.localFile = true
                        gif.gifTransition = tranNew
                        numberTaskSuccess++
                        if (numberTaskSuccess == listDownload.size) {
                            callback?.complete(gif)
                        }
                    }

                } else if (task.tag == "music") {

                    // The copy's audio becomes task.path, the local file given to setPath, instead
                    // of the remote URL.
                    val musicNew = Music(gif.musicModel)
                    musicNew.audio = task.path
                    musicNew.localFile = true
                    gif.musicModel = musicNew

                    numberTaskSuccess++
                    if (numberTaskSuccess == listDownload.size) {
                        callback?.complete(gif)
                    }

                }
            }

            override fun paused(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {

            }

            // Any failed task marks the theme non-local and calls error; this listener does not
            // pause or cancel the other tasks in the queue.
            override fun error(task: BaseDownloadTask?, e: Throwable?) {
                Log.d(TAG, "error: ")
                isFailed = true
                gif.localFile = false
                callback?.error()
            }

            override fun warn(task: BaseDownloadTask?) {

            }
        }
        // One listener serves every task and tells them apart by tag, so the tags set below must
        // match those checked in progress and completed.
        val queueSet = FileDownloadQueueSet(fileDownloadListener)
        val downloadItem = arrayListOf<BaseDownloadTask>()
        listDownload.forEach {
            var fileName = ""
            var tag = ""
            // Only THEME, TRANSITION and MUSIC entries are ever added, so the else branch handles
            // music.
            when (it.type) {
                TYPE_EDIT.THEME -> {
                    fileName = GlobalDef.DEFAULT_FOLDER_OUTPUT_ZIP + gif.zipName
                    tag = "theme"
                }
                TYPE_EDIT.TRANSITION -> {
                    fileName = AppConst.FOLDER_JSON + nameFileTransition
                    tag = "tran"
                }
                else -> {
                    gif.musicModel.audio
                    fileName = AppConst.FOLDER_TEMP_MUSIC + gif.musicModel.fileName
                    tag = "music"

                }
            }
            // Spaces in the URL become %20 before the task is created; other characters are passed
            // through unchanged.
            downloadItem.add(
                FileDownloader.getImpl().create(it.url.replace(" ", "%20"))
                    .setPath(fileName).setTag(tag)
            )
        }

        queueSet.downloadTogether(downloadItem)
        // downloadTogether makes the queued tasks run in parallel, and start begins them.
        queueSet.start()
    }

    /**
     * All three methods have empty default bodies, so callers override only what they need.
     * complete receives the same gif object, possibly with new transition or music instances
     * attached.
     */
    interface DownLoadCallback {
        fun progress(download: Long, total: Long) {}
        fun error() {}
        fun complete(gif: GifTheme) {}

    }

}
