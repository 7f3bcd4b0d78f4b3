package com.syneno.slideshow.components

import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.syneno.slideshow.R
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.customView.recyclical.DataSource
import com.syneno.slideshow.customView.recyclical.setup
import com.syneno.slideshow.dialog.DialogDownloadDetail
import com.syneno.slideshow.holder.TranHolder
import com.syneno.slideshow.imagetovideo.Transition
import com.syneno.slideshow.imagetovideo.VideoMaker
import com.syneno.slideshow.interfaces.TransitionInterface
import com.syneno.slideshow.models.GifTransition
import com.syneno.slideshow.utils.GifTransitionUtils
import com.syneno.slideshow.viewmodel.GifTransitionViewModel

/**
 * The transition list. Picked alone, a transition goes between every two slides; picked for a
 * listener, it is reported and applied by [applyAll] or, between the slides [selectedGap] names,
 * by [applyOne]. Given [onPro] (the slideshow editor), a pro transition goes there unless the user
 * is premium, and a transition is fetched before it is used; otherwise the listener gates and fetches.
 */
class MyTranController(
    private val viewModel: GifTransitionViewModel,
    private val recycler: RecyclerView,
    private val videoMaker: VideoMaker?,
    private val selectedGap: () -> Int = { -1 },
    private val onPro: (() -> Unit)? = null
) {
    private val dataSource = DataSource<GifTransition>()
    private var listener: TransitionInterface? = null
    private var picked: GifTransition? = null

    init {
        recycler.setup {
            withLayoutManager(LinearLayoutManager(recycler.context, LinearLayoutManager.HORIZONTAL, false))
            withDataSource(dataSource)
            withItem<GifTransition, TranHolder>(R.layout.item_trans) {
                onBind(::TranHolder) { _, item ->
                    Glide.with(itemView).load(if (item.thumb != 0) item.thumb else item.preview).into(img_trans)
                    img_none.visibility = if (item.type == Transition.NONE) View.VISIBLE else View.GONE
                    txt_trans.text = item.displayName
                    txt_trans.typeface = if (item.id == picked?.id) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                    imgpro.visibility = if (item.pro) View.VISIBLE else View.GONE
                    imgdownload.visibility = View.GONE
                    viewdownload.visibility = View.GONE
                }
                onClick { pick(item) }
            }
        }
    }

    fun clickTran(listener: TransitionInterface? = null) {
        this.listener = listener
        picked = null
        if (dataSource.size > 0) return recycler.adapter!!.notifyDataSetChanged()
        viewModel.getAllDataGif { map ->
            val list = map.values.flatten().distinctBy { it.id }
            Handler(Looper.getMainLooper()).post { dataSource.set(list) }
        }
    }

    private fun pick(transition: GifTransition) {
        if (onPro == null) return use(transition)
        if (transition.pro && !AppConst.isPREMIUM) return onPro.invoke()
        fetchTransition(recycler.context, transition, ::use)
    }

    private fun use(transition: GifTransition) {
        picked = transition
        recycler.adapter?.notifyDataSetChanged()
        listener?.onClickTransition(transition) ?: videoMaker?.setTransition(-1, transition)
    }

    fun applyAll() {
        picked?.let { videoMaker?.setTransition(-1, it) }
        listener?.onApplyAll()
    }

    fun applyOne() {
        picked?.let { videoMaker?.setTransition(selectedGap(), it) }
        listener?.onApplyTransition()
    }
}

/**
 * Brings [transition]'s file to disk, with the download dialog, and marks the list's item local,
 * then hands the local copy to [done]; a failed download closes the dialog with the app's connect message.
 */
fun fetchTransition(context: Context, transition: GifTransition, done: (GifTransition) -> Unit) {
    if (transition.localFile || transition.type == Transition.NONE) return done(transition)
    DialogDownloadDetail.instance.showDialog(context)
    GifTransitionUtils().downloadTransition(transition, object : GifTransitionUtils.DownLoadCallback {
        override fun progress(download: Long, total: Long) {
            DialogDownloadDetail.instance.setProgress(100f * download / total)
        }

        override fun complete(gif: GifTransition) {
            transition.localFile = true
            transition.path = gif.path
            DialogDownloadDetail.instance.hideDialog()
            done(gif)
        }
    })
}
