/*
 * Drives the filter panel of MainFragment: a horizontal list of FilterModel items under category
 * tabs, the download of filter files, and the apply, cancel and done steps. initFilter builds the
 * list once and asks getCategoryFilter for tabs. Choosing a tab calls getListFilter, which goes
 * through getFilter (memory map, then network, then the Hawk copy) and fills dataSourceFilter.
 * Tapping an item either starts downloadFilter for a file not yet on disk or applies the filter
 * through changeFilter; both set currentFilter. oldFilter holds the last confirmed choice, which
 * clickCancelFilter restores and clickDoneFilter replaces, while mapListFilter and
 * currentCategoryFilterId let a download mark the cached copy of an item as local.
 */
package com.syneno.slideshow.fragment.main

import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.DownloadListener
import com.bumptech.glide.Glide
import com.orhanobut.hawk.Hawk
import com.syneno.slideshow.R
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.common.gone
import com.syneno.slideshow.common.show
import com.syneno.slideshow.customView.TabTranIndicator
import com.syneno.slideshow.customView.recyclical.setup
import com.syneno.slideshow.holder.TranHolder
import com.syneno.slideshow.imagetovideo.CustomPreviewView
import com.syneno.slideshow.imagetovideo.Transition
import com.syneno.slideshow.interfaces.music.ServiceInterface
import com.syneno.slideshow.java.PhotorTool
import com.syneno.slideshow.models.DataCategory
import com.syneno.slideshow.models.FilterModel
import com.syneno.slideshow.network.RetrofitInstance
import com.syneno.slideshow.network.model.Respone
import com.syneno.slideshow.utils.ViewUtils
import es.dmoral.toasty.Toasty
import java.io.File
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

//region =========== Filter =============
fun MainFragment.initFilter() {
    // An adapter means the panel was already built, so a second call returns here and neither
    // rebuilds the list nor fetches the categories again.
    if (view?.findViewById<RecyclerView>(R.id.recycleFilter)!!.adapter != null) {
        return
    }

    view?.findViewById<RecyclerView>(R.id.recycleFilter)!!.setup {

        withEmptyView(view?.findViewById<View>(R.id.view_empty_filter)!!)

        // dataSourceFilter is the same object that tab clicks clear and getListFilter fills, so
        // this list shows whatever those calls leave in it.
        withDataSource(dataSourceFilter)

        withLayoutManager(LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false))
        withItem<FilterModel, TranHolder>(R.layout.item_trans) {
            onBind(::TranHolder) { _, item ->

                if (item.resId != 0) {
                    Glide.with(this@initFilter.context!!).load(item.resId).into(img_trans)

                } else {
                    Glide.with(this@initFilter.context!!).load(item.preview).into(img_trans)

                }
                if (item.fileName == "none") {
                    img_none.show()
                } else {
                    img_none.gone()
                }
                txt_trans.text = item.displayName

                // The highlight is decided by id and not by object identity, so the selected
                // filter stays marked even when its list is rebuilt from the memory map or Hawk as
                // new objects.
                if (item.id == currentFilter.id) {
                    txt_trans.setTypeface(txt_trans.typeface, Typeface.BOLD)
                    txt_trans.setTextColor(context!!.resources.getColor(R.color.white))
                    txt_trans.setBackgroundColor(Color.WHITE)
                    txt_trans.setTextColor(Color.parseColor("#FCA352"))
                    view_parent.setBackgroundColor(Color.WHITE)
                } else {

                    txt_trans.setTypeface(txt_trans.typeface, Typeface.NORMAL)
                    txt_trans.setTextColor(context!!.resources.getColor(R.color.white))
                    txt_trans.setBackgroundColor(context!!.resources.getColor(R.color.black))
                    view_parent.setBackgroundColor(Color.TRANSPARENT)
                }

                if (item.localFile) {
                    imgdownload.gone()
                    viewdownload.gone()

                } else {
                    imgdownload.show()
                }
                if (item.pro) {
                    imgpro.show()
                } else {

                    imgpro.gone()

                }
            }

            onClick {
                if (!this@initFilter.canTouch()) {
                    return@onClick
                }
                // A filter not yet on disk is not applied here. The tap either downloads it, and
                // downloadFilter selects it itself, or shows an error when there is no network.
                if (!item.localFile) {
                    if (PhotorTool.haveNetworkConnection(context)) {

                        downloadFilter(item)

                    } else {
                        Toasty.error(
                            this@initFilter.context!!,
                            this@initFilter.context!!.getString(R.string.please_connect),
                            Toast.LENGTH_SHORT,
                            true
                        ).show()
                    }

                    return@onClick
                }
                // Tapping the filter that is already selected returns before the full list refresh
                // and the re-preview.
                if (currentFilter.id == item.id) {
                    return@onClick
                }
                currentFilter = item

                // Rebinds every row so the old highlight is cleared and the new one is drawn.
                view?.findViewById<RecyclerView>(R.id.recycleFilter)!!.adapter?.notifyDataSetChanged()

                changeFilter(currentFilter)
            }
        }

    }

    getCategoryFilter {
        // Nothing to show once the view is gone (the user left before the answer came).
        if (it == null || view == null) return@getCategoryFilter
        // Kept on the fragment so the tab listener below reads the category list by position.
        listCategory = it

        view?.findViewById<TabTranIndicator>(R.id.tab_layout_filter)!!.addTabsFromUrl(listCategory)
        view?.findViewById<TabTranIndicator>(R.id.tab_layout_filter)!!.visibility = View.VISIBLE
        view?.findViewById<TabTranIndicator>(R.id.tab_layout_filter)!!.display()

        view?.findViewById<TabTranIndicator>(R.id.tab_layout_filter)!!.setListener(object :
            TabTranIndicator.OnTabListener {
            override fun onTabClicked(position: Int) {

                if (position < listCategory.size) {
                    val category = listCategory[position]
                    try {
                        category.name
                    } catch (e: Exception) {

                    }
                }
                view?.findViewById<TabTranIndicator>(R.id.tab_layout_filter)!!
                    .setCurrentTab(position)

                // Clears the rows at once so the old tab's filters are not shown while the new
                // ones load. An index outside listCategory throws on the next call and is
                // swallowed, which leaves the list empty.
                dataSourceFilter.clear()
                try {
                    getListFilter(listCategory[position].id)
                } catch (e: java.lang.Exception) {
                }
            }

            override fun onTabChanged(position: Int) {

            }
        })
        // The first tab is selected and its filters are loaded at start. With no categories the
        // tab is still set to 0, but no list is fetched.
        view?.findViewById<TabTranIndicator>(R.id.tab_layout_filter)!!.setCurrentTab(0)
        if (listCategory.isNotEmpty()) {
            getListFilter(listCategory[0].id)
        }
    }
}

/**
 * Applies the filter to the video maker, if one exists, then re-renders the preview, if the view
 * is still there.
 */
fun MainFragment.changeFilter(filterModel: FilterModel) {
    // currentFilter is set here too, so callers such as the download callback that pass a model
    // directly leave the selection and the preview in agreement.
    currentFilter = filterModel
    mVideoMaker?.setFilter(filterModel)
    view?.findViewById<CustomPreviewView>(R.id.mCustomPreviewView)?.rePreview()
}

private fun isInFilterFolder(fileName: String): Boolean {
    val base = File(AppConst.FOLDER_FILTER).canonicalFile
    val target = File(AppConst.FOLDER_FILTER + fileName).canonicalFile
    // Canonical paths resolve ".." and links. The target must start with the base path plus a
    // separator, so the folder itself and a sibling whose name only begins the same way do not
    // match. For example, if the folder resolves to /d/filter, the name "../x.acv" resolves to
    // /d/x.acv and the result is false.
    return target.path.startsWith(base.path.trimEnd(File.separatorChar) + File.separator)
}

fun MainFragment.downloadFilter(filterModel: FilterModel) {
    // A name that would resolve outside the filter folder is dropped without any message.
    if (!isInFilterFolder(filterModel.displayName + ".acv")) {
        return
    }
    Toast.makeText(requireActivity(), R.string.download_success, Toast.LENGTH_SHORT)
        .show()
    // Remembered so that onError can put the selection back.
    val previousFilter = currentFilter
    currentFilter = filterModel
    // The item is marked local before the download starts, so its row hides the download icon at
    // once. A second tap meanwhile reaches the same-id check in onClick and does nothing.
    filterModel.localFile = true
    view?.findViewById<RecyclerView>(R.id.recycleFilter)?.adapter?.notifyDataSetChanged()

    val path = AppConst.FOLDER_FILTER + filterModel.displayName + ".acv"
    val file = File(path)
    // An existing file is used without the network. Items with the same id in the cached list of
    // the current category are updated too, so that list shows the filter as local when it is
    // served from memory again.
    if (file.exists()) {
        filterModel.path = path
        filterModel.localFile = true

        (mapListFilter[currentCategoryFilterId])?.let {
            if (it.isNotEmpty()) {
                for (f in it) {
                    if (f.id == filterModel.id) {
                        f.localFile = true
                        f.path = filterModel.path
                    }
                }
            }
        }
        changeFilter(filterModel)

    } else {
        val fileName = filterModel.displayName + ".acv"
        PhotorTool.createFolder(AppConst.FOLDER_FILTER)
        // Fetches the URL taken from the "download_file" custom field in getFilter and saves it as
        // displayName plus ".acv" in the filter folder, which is created first. Progress is
        // ignored.
        AndroidNetworking.download(
            filterModel.image,
            AppConst.FOLDER_FILTER,
            fileName
        )
            .build()
            .setDownloadProgressListener { bytesDownloaded, totalBytes -> }
            .startDownload(object : DownloadListener {
                // Once the file is written this applies the filter and updates the same fields as
                // the file-exists branch.
                override fun onDownloadComplete() {
                    changeFilter(filterModel)
                    filterModel.path = path
                    filterModel.localFile = true

                    (mapListFilter[currentCategoryFilterId])?.let {
                        if (it.isNotEmpty()) {
                            for (f in it) {
                                if (f.id == filterModel.id) {
                                    f.localFile = true
                                    f.path = filterModel.path
                                }
                            }
                        }
                    }

                }

                // The filter is not on disk: it is offered for download again, the selection goes
                // back to the applied filter, and the user is told.
                override fun onError(error: ANError?) {
                    filterModel.localFile = false
                    // The identity check restores previousFilter only if the user has not picked
                    // another filter since the download began.
                    if (currentFilter === filterModel) currentFilter = previousFilter
                    view?.findViewById<RecyclerView>(R.id.recycleFilter)?.adapter?.notifyDataSetChanged()
                    context?.let {
                        Toasty.error(it, it.getString(R.string.please_connect), Toast.LENGTH_SHORT, true).show()
                    }
                }
            })
    }
}

fun MainFragment.getListFilter(parentId: String) {
    // Set before the request so the callback can tell whether this tab is still the current one
    // when the answer comes.
    currentCategoryFilterId = parentId
    getFilter(parentId) {
        // An answer for a tab left since, or one that comes after the view is gone, is not shown.
        if (it != null && parentId == currentCategoryFilterId && view != null) {
            ViewUtils.runLayoutAnimation(view?.findViewById<RecyclerView>(R.id.recycleFilter)!!)
            dataSourceFilter.set(it)
        }
    }
}


/**
 * The memory cache is used only when non-empty. On network failure or an error answer the Hawk copy
 * is used, and if that is also missing or empty, result is never called.
 */
fun MainFragment.getFilter(parentId: String, result: (ArrayList<FilterModel>?) -> Unit) {
    // An empty cached list is treated as missing and falls through to the network.
    val cached = mapListFilter[parentId]
    if (cached != null && cached.isNotEmpty()) {
        result(cached)
    } else {
        RetrofitInstance.getRetrofitVer2().create(ServiceInterface::class.java)
            .getItem(parentId)
            .enqueue(object : Callback<Respone> {
                override fun onResponse(call: Call<Respone>, response: Response<Respone>) {
                    var arr = response.body()?.data?.data
                    // An error answer carries no list: it is handled as a failed request.
                    if (arr == null) return onFailure(call, HttpException(response))

                    val list = ArrayList<FilterModel>()
                    // Each list built here starts with a fixed local entry that needs no download,
                    // placed before the server items.
                    list.add(
                        FilterModel(
                            "none",
                            "none",
                            "classic",
                            R.color.trans,
                            true,
                            false,
                            Transition.NONE
                        )
                    )
                    arr?.let {
                        for (item in arr) {
                            val model = FilterModel()
                            model.id = item.id.toString()
                            model.parentId = parentId
                            model.displayName = item.name
                            model.serverName = item.name
                            model.preview = "https://" + item.icon
                            val isPro = item.is_pro
                            // Only an is_pro of exactly 0 makes an item free. For example, null
                            // gives pro, 2 gives pro and 0 gives free.
                            model.setPro(isPro == null || isPro != 0)
                            model.fileName = item.name

                            val path = AppConst.FOLDER_FILTER + item.name + ".acv"

                            val file = File(path)
                            // The folder check runs first, so a name that resolves outside the
                            // folder is never marked local even if such a file exists.
                            if (isInFilterFolder(item.name + ".acv") && file.exists()) {
                                model.localFile = true
                                model.path = path
                            }
                            item.custom_fields?.let {
                                for (fieldObj in it) {
                                    // Only the field named "download_file" supplies the download
                                    // URL. If it appears more than once the last value wins, and
                                    // if it is absent image keeps its default.
                                    if (fieldObj.name.equals("download_file")) {
                                        model.image = "https://" + fieldObj.custom_field_value
                                    }
                                }
                            }
                            list.add(model)
                        }
                    }
                    // The list is stored in memory and in Hawk under parentId, which is the same
                    // key onFailure reads.
                    mapListFilter[parentId] = list
                    Hawk.put(parentId, list)
                    result(list)
                }

                // Falls back to the list cached in Hawk when the request fails
                override fun onFailure(call: Call<Respone>, t: Throwable) {
                    val arr = Hawk.get<ArrayList<FilterModel>>(parentId)
                    if (arr == null || arr.isEmpty()) return
                    mapListFilter[parentId] = arr
                    result(arr)
                }

            })


    }
}

/**
 * Fetches the filter categories and saves them in Hawk under "filter". On success, result is
 * called only when the body holds a list. On failure it receives the Hawk copy, which may be null;
 * initFilter ignores null.
 */
fun getCategoryFilter(result: (List<DataCategory>?) -> Unit) {
    RetrofitInstance.getRetrofitVer2().create(ServiceInterface::class.java)
        .getCategoryNew("13")
        .enqueue(
            object : Callback<Respone> {
                override fun onResponse(call: Call<Respone>, response: Response<Respone>) {
                    val list = ArrayList<DataCategory>()
                    var arr = response.body()?.data?.data
                    arr?.let {

                        for (item in arr) {

                            // The fourth argument of each category is always an empty string here.
                            list.add(
                                DataCategory(
                                    item.id.toString(),
                                    item.module_id.toString(),
                                    item.name,
                                    ""
                                )
                            )
                        }
                        Hawk.put("filter", list)
                        result(list)
                    }
                }

                override fun onFailure(call: Call<Respone>, throwable: Throwable) {
                    result(Hawk.get<List<DataCategory>>("filter"))
                }

            }
        )
}


fun MainFragment.clickCancelFilter() {

    // Cancel compares by id. It re-applies oldFilter to the preview and rebinds the rows only when
    // the choice actually changed.
    if (currentFilter.id != oldFilter.id) {
        currentFilter = oldFilter
        changeFilter(oldFilter)
        try {
            view?.findViewById<RecyclerView>(R.id.recycleFilter)?.adapter?.notifyDataSetChanged()
        } catch (e: Exception) {

        }
    }
    vlogger("SS_Filter_Cancel")
    changeLayoutToMainNew()
    view?.findViewById<View>(R.id.layout_filter)?.gone()

}

fun MainFragment.clickDoneFilter() {
    // Done makes the current choice the one that a later Cancel returns to.
    oldFilter = currentFilter
    vlogger("SS_Filter_Param", "Content_ID", currentFilter.id)
    changeLayoutToMainNew()
    view?.findViewById<View>(R.id.layout_filter)?.gone()
}


// endregion
