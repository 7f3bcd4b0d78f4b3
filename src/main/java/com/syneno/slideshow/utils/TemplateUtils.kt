/*
 * Fetches template categories and their templates from a remote service, caches each successful
 * result with Hawk and falls back to the cached copy when a request fails, then downloads a chosen
 * template's JSON file and music into local folders. getCategoryTemplate produces category ids,
 * which getTemplate uses both as the request argument and as its cache key. getTemplate turns each
 * item's custom fields into a TemplateNewModel and marks the template as local when its JSON
 * already exists. downLoadTemplate queues only the files still missing, downloads them in parallel
 * with combined progress, and reports completion once every queued task has finished.
 */
package com.syneno.slideshow.utils

import com.google.gson.Gson
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloadQueueSet
import com.liulishuo.filedownloader.FileDownloader
import com.orhanobut.hawk.Hawk
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.enumm.TEMPLATE_TAG
import com.syneno.slideshow.enumm.TYPE_EDIT
import com.syneno.slideshow.interfaces.music.ServiceInterface
import com.syneno.slideshow.java.PhotorTool
import com.syneno.slideshow.models.music.Music
import com.syneno.slideshow.models.template.CategoryTemplate
import com.syneno.slideshow.models.template.TemplateNewModel
import com.syneno.slideshow.models.theme_online.DownloadModel
import com.syneno.slideshow.network.RetrofitInstance
import com.syneno.slideshow.network.model.Respone
import java.io.File
import retrofit2.Call
import retrofit2.Callback

class TemplateUtils {


    private val gson = Gson()


    fun getCategoryTemplate(result: (list: List<CategoryTemplate>) -> Unit) {
        RetrofitInstance.getRetrofitVer2()
            .create(ServiceInterface::class.java)
            .getCategoryNew("5")
            .enqueue(object : Callback<Respone> {
                override fun onResponse(call: Call<Respone>, response: retrofit2.Response<Respone>) {
                    // A null body or missing data still leads to an empty list being stored under
                    // list_template, replacing any categories cached earlier.
                    val dataCategoryTemplate = response.body()?.data?.data
                    val list = mutableListOf<CategoryTemplate>()
                    dataCategoryTemplate?.let {
                        // Reverses the response list in place, so categories come out in the
                        // opposite order to the server's, e.g. ids 1,2,3 become 3,2,1.
                        it.reverse()


                        it.forEach {
                            // A category with a null name throws NullPointerException inside this
                            // callback, and the result callback is then not invoked.
                            list.add(CategoryTemplate(it.id.toString(), it.name!!, null))
                        }
                    }

                    Hawk.put("list_template", list)
                    result.invoke(list)
                }

                override fun onFailure(call: Call<Respone>, t: Throwable) {
                    // Returns the last successfully fetched categories, or an empty list if
                    // nothing was ever cached.
                    val list: List<CategoryTemplate> = Hawk.get("list_template", emptyList())
                    result.invoke(list)
                }
            })
    }

    /**
     * Each category's templates are cached under its own cateId, so categories fetched
     * independently do not overwrite one another.
     */
    fun getTemplate(categoryTemplate: CategoryTemplate, result: (list: List<TemplateNewModel>) -> Unit) {

        RetrofitInstance.getRetrofitVer2()
            .create(ServiceInterface::class.java)
            .getItem(categoryTemplate.cateId)
            .enqueue(object : Callback<Respone> {
                override fun onResponse(call: Call<Respone>, response: retrofit2.Response<Respone>) {
                    val dataTemplateResult = response.body()?.data?.data

                    val list = mutableListOf<TemplateNewModel>()
                    dataTemplateResult?.forEach {
                        val model = TemplateNewModel()
                        model.coreName = it.name!!
                        model.previewImage = "https://${it.icon}"
                        model.parentId = it.id.toString()
                        model.templateId = it.id.toString()
                        model.moduleId = it.module_id.toString()
                        model.name = it.name
                        // Only an explicit 0 marks a template as free: is_pro 0 gives false, while
                        // 1 or null gives true.
                        model.isPro = it.is_pro == null || it.is_pro!! != 0
                        val urlTemp = "https://${FunctionUtils.getValueFromCustomField("download_file", it.custom_fields)}"
                        urlTemp.replace(" ", "%20")
                        model.templateUrl = urlTemp
                        model.musicName = FunctionUtils.getValueFromCustomField("music_name", it.custom_fields)


                        // list_image holds semicolon-separated names, e.g. "sky;;sea;" splits into
                        // "sky", "", "sea", "".
                        val listImageConstant = FunctionUtils.getValueFromCustomField("list_image", it.custom_fields).split(";")

                        val listConst = mutableListOf<String>()

                        for (path in listImageConstant) {
                            // Skips the empty and blank pieces left by doubled or trailing
                            // separators, so "sky;;sea;" yields two entries, each with the image_
                            // prefix.
                            if (path.isNotEmpty() && !path.isBlank()) {
                                listConst.add("image_" + PhotorTool.replaceAllSpace(path))
                            }
                        }

                        model.listImageConstant = listConst

                        // The local file name comes from coreName, which downLoadTemplate also
                        // uses when it saves the file, so both methods resolve to the same path.
                        val pathFileTemplate = AppConst.FOLDER_TEMPLATE + model.coreName + ".json"
                        // The containment check makes a coreName such as "../x" count as not
                        // local, even if a matching file exists outside the folder.
                        if (isInsideFolder(AppConst.FOLDER_TEMPLATE, pathFileTemplate) && File(pathFileTemplate).exists()) {
                            model.isLocalFile = true
                            model.templatePath = pathFileTemplate
                        }


                        val tag = FunctionUtils.getValueFromCustomField("tag", it.custom_fields)
                        // Any other tag value, including an empty one, maps to NONE.
                        when (tag) {
                            "hot" -> {
                                model.templateTag = TEMPLATE_TAG.HOT
                            }
                            "new" -> {
                                model.templateTag = TEMPLATE_TAG.NEW
                            }

                            else -> {
                                model.templateTag = TEMPLATE_TAG.NONE
                            }
                        }


                        model.durationString = FunctionUtils.getValueFromCustomField("video_duration", it.custom_fields)
                        model.numberImagePreview = FunctionUtils.getValueFromCustomField("number_image", it.custom_fields)

                        list.add(model)
                    }

                    // Overwrites this category's cache with the fresh list, even when the list is
                    // empty.
                    Hawk.put(categoryTemplate.cateId, list)
                    result.invoke(list)
                }

                override fun onFailure(call: Call<Respone>, t: Throwable) {
                    val list: List<TemplateNewModel> = Hawk.get(categoryTemplate.cateId, emptyList())
                    result.invoke(list)
                }
            })
    }

    /**
     * Every method has an empty default body, so callers override only the events they need.
     */
    interface DownLoadTemplateCallback {
        fun progress(download: Long, total: Long) {}
        fun complete(model: TemplateNewModel) {}
        fun error() {}
    }

    fun downLoadTemplate(template: TemplateNewModel, callback: DownLoadTemplateCallback) {
        // Both folders are created before any path is checked or written.
        PhotorTool.createFolder(AppConst.FOLDER_TEMPLATE)
        PhotorTool.createFolder(AppConst.FOLDER_TEMP_MUSIC)

        val queueResources = mutableListOf<DownloadModel>()


        val pathTemplate = AppConst.FOLDER_TEMPLATE + template.coreName + ".json"
        // An unsafe coreName aborts with error before any download is queued.
        if (!isInsideFolder(AppConst.FOLDER_TEMPLATE, pathTemplate)) {
            callback.error()
            return
        }
        if (!File(pathTemplate).exists()) {
            queueResources.add(DownloadModel(TYPE_EDIT.TEMPLATE, template.templateUrl))
        } else {
            template.isLocalFile = true
            template.templatePath = pathTemplate
        }
        // Music that is already local needs nothing; otherwise it is queued, or, if the file
        // exists, replaced by a copy pointing at the local path.
        template.music?.let { music ->
            if (!music.localFile) {
                val pathMusic = AppConst.FOLDER_TEMP_MUSIC + template.music!!.fileName
                if (!isInsideFolder(AppConst.FOLDER_TEMP_MUSIC, pathMusic)) {
                    callback.error()
                    return
                }
                if (!File(pathMusic).exists()) {
                    queueResources.add(DownloadModel(TYPE_EDIT.MUSIC, template.music!!.audio))
                } else {
                    template.music = Music(template.music).apply { audio = pathMusic; localFile = true }
                }
            }
        }

        // With nothing to fetch, complete is called synchronously on the caller's thread.
        if (queueResources.size == 0) {
            callback.complete(template)
            return
        }

        // The total starts at 1 and grows by each task's size the first time that task reports
        // progress, so early totals cover only tasks already started: a 4000-byte theme and then a
        // 6000-byte music file give 4001, then 10001.
        var totalByteAll = 1L
        var currentByteMusic = 0L
        var currentByteTheme = 0L
        var currentByte = 0L
        // These flags make sure each task's size is added to the total only once.
        var onStartPlusMusic = false
        var onStartPlusThemeFile = false

        // Counts finished tasks; complete fires when this count reaches the number of queued
        // resources.
        var numberTaskSuccess = 0
        // Ensures error is reported once, even when several tasks fail.
        var isError = false

        val downloadListener = object : FileDownloadListener() {
            override fun pending(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
            }

            override fun progress(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
                if (task == null) return
                // The tag set when the task was created tells apart the music and theme downloads.
                when (task.tag) {
                    "music" -> {
                        if (!onStartPlusMusic) {
                            totalByteAll += totalBytes
                            onStartPlusMusic = true
                        }
                        currentByteMusic = soFarBytes.toLong()
                    }

                    "theme" -> {
                        if (!onStartPlusThemeFile) {
                            totalByteAll += totalBytes
                            onStartPlusThemeFile = true
                        }
                        currentByteTheme = soFarBytes.toLong()
                    }
                }

                // Progress is the sum of the latest byte counts reported by each task.
                currentByte = currentByteMusic + currentByteTheme

                callback.progress(currentByte, totalByteAll)

            }

            override fun completed(task: BaseDownloadTask?) {
                if (task == null) return
                when (task.tag) {
                    "music" -> {
                        // A new Music built from the current one receives the local path, instead
                        // of the existing object being changed.
                        val musicNeedSave = Music(template.music)

                        val pathMusic = AppConst.FOLDER_TEMP_MUSIC + template.music!!.fileName
                        musicNeedSave.audio = pathMusic
                        musicNeedSave.localFile = true
                        template.music = musicNeedSave
                        numberTaskSuccess++
                        if (numberTaskSuccess == queueResources.size) {
                            callback.complete(template)
                        }
                    }

                    "theme" -> {
                        // Points the model at the downloaded JSON, at the same path the task was
                        // given.
                        template.templatePath = AppConst.FOLDER_TEMPLATE + template.coreName + ".json"
                        template.isLocalFile = true

                        numberTaskSuccess++
                        if (numberTaskSuccess == queueResources.size) {
                            callback.complete(template)
                        }
                    }
                }
            }

            override fun paused(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {

            }

            override fun error(task: BaseDownloadTask?, e: Throwable?) {
                // Later failures are ignored once error has been reported, and complete will not
                // follow, because the failed task never increments the success count.
                if (!isError) {
                    isError = true
                    callback.error()
                }
            }

            override fun warn(task: BaseDownloadTask?) {
            }
        }

        // download all resources together
        val queueSet = FileDownloadQueueSet(downloadListener)

        // Each task is configured here, and all of them are handed to the queue set together.
        val tasks: MutableList<BaseDownloadTask> = mutableListOf()

        queueResources.forEach {
            var path = ""
            var tag = ""
            // Types other than MUSIC and TEMPLATE leave the path and tag empty; only these two
            // types are ever queued above.
            when (it.type) {
                TYPE_EDIT.MUSIC -> {
                    path = (AppConst.FOLDER_TEMP_MUSIC + template.music!!.fileName)
                    tag = "music"
                }

                TYPE_EDIT.TEMPLATE -> {
                    path = AppConst.FOLDER_TEMPLATE + template.coreName + ".json"
                    tag = "theme"
                }
                else -> {}
            }
            // Spaces in the URL are encoded as %20 before the request is made.
            val tempTask = FileDownloader.getImpl().create(it.url!!.replace(" ", "%20"))
                .setPath(path)
                .setTag(tag)
            tasks.add(tempTask)
        }
        // downloadTogether runs the tasks in parallel under the shared listener, and start begins
        // them.
        queueSet.downloadTogether(tasks)
        queueSet.start()

    }

    /**
     * Canonicalises both paths, then walks upward from the path's parent directory; it returns
     * true as soon as an ancestor equals the folder. For folder /a/t, path /a/t/x.json passes, and
     * /a/t/../x.json resolves to parent /a and fails. The folder path itself never passes, because
     * the walk starts at its parent.
     */
    private fun isInsideFolder(folder: String, path: String): Boolean {
        val base = File(folder).canonicalFile
        var parent = File(path).canonicalFile.parentFile
        while (parent != null) {
            if (parent == base) return true
            parent = parent.parentFile
        }
        return false
    }

}
