/*
 * Extension functions on TemplateFragment that run its editor screen: they keep the seek bar and
 * time labels in step with playback, set up a reorderable image strip, start the background music
 * and drive the export flow, which goes through an interstitial ad unless the user is premium.
 * They work through state kept on the fragment: setCurrentTime uses the durationTemplate last set
 * by setDuration, initMediaPlayer seeks to currentTime, and isShowAdInter lets later exports skip
 * the ad. Every change to listImage, whether by replacing an image or by dragging, ends with
 * notifyDataSetChanged and reloadNewBitmap.
 */
package com.syneno.slideshow.fragment.template

import android.annotation.SuppressLint
import android.media.MediaPlayer
import android.os.Handler
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.adconfigonline.admob.ads.AdmobInterstitialTest
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback
import com.chad.library.adapter.base.listener.OnItemDragListener
import com.jaygoo.widget.RangeSeekBar
import com.syneno.slideshow.R
import com.syneno.slideshow.activity.MainActivity
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.common.gone
import com.syneno.slideshow.common.hide
import com.syneno.slideshow.common.show
import com.syneno.slideshow.fragment.MySupportFragment
import com.syneno.slideshow.fragment.ExportBottomFragment
import com.syneno.slideshow.fragment.background.BackgroundFragment
import com.syneno.slideshow.java.ItemDragAdapterPhotoNew
import com.syneno.slideshow.utils.TimeUtils
import kotlin.math.roundToInt

fun TemplateFragment.initView() {
    // The label is hidden only when a template is loaded and its numberImage is at most 1; a null
    // numberImage counts as 0 and also hides it, while a null template leaves it shown.
    if (templateModel != null && (templateModel?.numberImage ?: 0) <= 1)
        view?.findViewById<TextView>(R.id.txt_1)?.hide()
}

fun TemplateFragment.setCurrentTime(progress: Float) {
    // progress is a fraction of the template, so with durationTemplate 8000, a progress of 0.25
    // gives currentTime 2000 ms and seek bar progress 25.
    currentTime = (progress.times(durationTemplate)).roundToInt()
    view?.findViewById<RangeSeekBar>(R.id.sbController)?.setProgress(progress.times(100))
    view?.findViewById<TextView>(R.id.tvCurrentTime)?.text =
        TimeUtils.formatMillisToTimeProgress(progress.times(durationTemplate).toLong())
}

fun TemplateFragment.setBottomViewPlay(isPlay: Boolean) {
    // gone removes the button from the layout while playing; show brings it back when paused.
    if (isPlay) {
        view?.findViewById<ImageView>(R.id.btnPlay)?.gone()
    } else {
        view?.findViewById<ImageView>(R.id.btnPlay)?.show()
    }
}

fun TemplateFragment.setDuration(duration: Float) {
    durationTemplate = duration
    // The non-null assertion throws if this runs before the view exists or after it is destroyed.
    view!!.findViewById<TextView>(R.id.tvDuration).text =
        TimeUtils.formatMillisToTimeProgress(duration.toLong())
}

fun TemplateFragment.initRecycleImage() {
    val layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
    // The adapter is built on listImage itself, so edits to that list appear after a notify call.
    mAdapterListImage = ItemDragAdapterPhotoNew(context, listImage)
    view?.findViewById<RecyclerView>(R.id.rcvImageTemplate)!!.layoutManager = layoutManager
    val itemDragAndSwipeCallback = ItemDragAndSwipeCallback(mAdapterListImage)
    val itemTouchHelper = ItemTouchHelper(itemDragAndSwipeCallback)
    // The touch helper supplies the drag gestures; enableDragItem below links it to the adapter.
    itemTouchHelper.attachToRecyclerView(view?.findViewById<RecyclerView>(R.id.rcvImageTemplate))

    // The remove listener opens a change-image sheet; the path picked in BackgroundFragment
    // replaces the image at the same position, with the current time as the model's first value.
    mAdapterListImage?.setOnClickRemoveItemListener { position ->
        val changeImageBottomFragment = ChangeImageBottomFragment {
            vlogger("TempEdit_ChangeImage_Tap")
            start(BackgroundFragment(true) {
                listImage?.set(
                    position, ImageNewModel(
                        System.currentTimeMillis(),
                        path = it
                    )
                )

                mAdapterListImage?.notifyDataSetChanged()
                reloadNewBitmap()
            })
        }
        changeImageBottomFragment.show(childFragmentManager, "")
    }

    mAdapterListImage?.enableDragItem(itemTouchHelper)
    mAdapterListImage?.setOnItemDragListener(object : OnItemDragListener {
        override fun onItemDragStart(viewHolder: RecyclerView.ViewHolder?, pos: Int) {

        }

        override fun onItemDragMoving(
            source: RecyclerView.ViewHolder?,
            from: Int,
            target: RecyclerView.ViewHolder?,
            to: Int
        ) {

        }

        // Only the end of a drag matters: by then the adapter has reordered the list, so the strip
        // is refreshed and the bitmaps are rebuilt in the new order.
        override fun onItemDragEnd(viewHolder: RecyclerView.ViewHolder?, pos: Int) {
            mAdapterListImage?.notifyDataSetChanged()
            reloadNewBitmap()
        }
    })
    view?.findViewById<RecyclerView>(R.id.rcvImageTemplate)!!.adapter = mAdapterListImage
}

fun TemplateFragment.initMediaPlayer() {
    // Any exception here, such as a bad audio path, is swallowed and the template plays with no
    // sound.
    try {
        mediaPlayer = MediaPlayer()
        if (templateModel != null) {
            if (templateModel!!.isTesting) {
                // Testing templates play bundled music from a resource instead of a data source
                // path. The player made above is released; create returns one already prepared,
                // so it starts at once.
                mediaPlayer?.release()
                mediaPlayer = MediaPlayer.create(context!!, templateModel!!.musicRes!!)
                mediaPlayer?.isLooping = true
                mediaPlayer?.run {
                    mediaPlayer?.seekTo(currentTime)
                    mediaPlayer?.start()
                }
            } else if (mediaPlayer != null) {
                val music = templateModel!!.music!!
                // Without an audio path, the player is created but never prepared. Seeking and
                // starting wait for the prepared callback, because a player being prepared
                // asynchronously cannot start yet; both paths resume at currentTime.
                if (music.audio != null) {
                    mediaPlayer?.setDataSource(music.audio)
                    mediaPlayer?.prepareAsync()
                    mediaPlayer?.setOnPreparedListener {
                        mediaPlayer?.seekTo(currentTime)
                        mediaPlayer?.start()
                    }
                    mediaPlayer?.isLooping = true
                }
            }
        }
    } catch (e: Exception) {

    }
}

@SuppressLint("InvalidAnalyticsName")
fun TemplateFragment.showBottomExport() {
    val export = ExportBottomFragment()
    export.setCancelable(false)
    export.setListener(object : ExportBottomFragment.ExportInterface {


        override fun onExport(value: Int) {
            // value is logged as a quality label, for example 720 becomes "720p", and is not
            // passed to saveVideo.
            vlogger("SS_ExportQuality_Choose", "Param", "${value}p")

            if (AppConst.isPREMIUM()) {
                saveVideo()
            } else {
                // Non-premium exports wait on the ad step; when isRate holds, both IAP flags are
                // set before saving.
                showAdsLoadFail {
                    if (AppConst.isRate()) {
                        AppConst.setShowIap2(true)
                        MySupportFragment.isShowIap = true
                    }
                    saveVideo()
                }
            }

        }

    })
    export.show(childFragmentManager, "")
}

fun TemplateFragment.showAdsLoadFail(action: () -> Unit) {
    // Once an ad has shown in this fragment, later exports run the action at once with no new ad.
    if (isShowAdInter) {
        action()
        return
    }
    AdmobInterstitialTest().showAdsTimeOut(activity,
        "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
        getString(R.string.pls_wait),
        object : AdmobInterstitialTest.AdHolderCallback {
            override fun onAdFailToLoad(messageError: String?) {
                try {
                    // A failed ad load still runs the action, so export is never blocked; the IAP
                    // flags are set first.
                    MySupportFragment.isShowIap = true
                    AppConst.setShowIap2(true)
                    action()
                } catch (ex: Exception) {
                }
            }

            override fun onAdShow(network: String?, adtype: String?) {
                isShowAdInter = true
                try {
                    AppConst.setShowIap2(true)
                    // The action runs at once, and the IAP dialog follows 500 ms later on this
                    // thread's looper; a failed cast to MainActivity is caught and ignored.
                    Handler().postDelayed({
                        try {
                            (activity as MainActivity).showDialogIap("")
                        } catch (ex: Exception) {
                        }
                    }, 500)
                    action()
                } catch (ex: Exception) {
                }
            }

            // Nothing is needed on close or off, because the action already ran in onAdShow.
            override fun onAdClose(adType: String?) {

            }

            override fun onAdOff() {

            }

        }, lifecycle, 6000)


}
