/*
 * Shows one saved video in a looping, auto-playing player, with back, share and delete actions.
 * onCreateView inflates the layout into mViewNew. onViewCreated wires the buttons, and it sets up
 * the path label and player only when a video was given. onPause and onDestroyView then pause and
 * release that player. A confirmed delete is reported to the listener from setListener with the
 * constructor's position and the video path, so setListener must be called before the user can
 * confirm a delete.
 */
package com.syneno.slideshow.fragment.play_video

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.halilibo.bvpkotlin.BetterVideoPlayer
import com.syneno.slideshow.R
import com.syneno.slideshow.dialog.DialogDeleteDetail
import com.syneno.slideshow.fragment.MySupportFragment
import com.syneno.slideshow.java.SharePhotorUtils
import com.syneno.slideshow.models.MyVideo
import com.syneno.slideshow.utils.ViewUtils
import java.io.File

class PlayVideoFragment(val video: MyVideo? = null, var position: Int = 0) : MySupportFragment() {

    private var listener: PlayFragmentListen? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mViewNew = inflater.inflate(R.layout.fragment_play_video, container, false)
        return mViewNew
    }

    fun setListener(listen: PlayFragmentListen) {
        listener = listen
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        vlogger("Savedvid_Viewvideo_show")
        view.findViewById<ImageView>(R.id.btn_back).setOnClickListener {
            pop()
        }

        ViewUtils.clickScale(view.findViewById(R.id.layout_play_share)) {
            SharePhotorUtils.getInstance().shareVideoMore(context!!, video?.path)
        }

        ViewUtils.clickScale(view.findViewById(R.id.layout_play_delete)) {
            vlogger("Savedvid_Viewvideo_Delete_clicked")
            // The listener call and pop run only inside the dialog's callback, so nothing is
            // reported or closed unless the dialog invokes it. If no listener was set, the screen
            // still pops.
            DialogDeleteDetail(requireContext()).showDialog(video?.path) {
                listener?.delete(position, video?.path)
                pop()
            }
        }
        // The buttons above are wired even when video is null, so back still works, and share and
        // delete then pass a null path.
        if (video == null) return
        view.tv_play_path.text = "Path: ${video.path}"

        view.player?.setSource(Uri.fromFile(File(video.path)))
        view.player?.setBottomProgressBarVisibility(true)
        view.player?.setHideControlsOnPlay(true)
        view.player?.setAutoPlay(true)
        view.player?.setLoop(true)
    }

    override fun onPause() {
        super.onPause()
        view?.player?.pause()
    }
    // The player is released while the view is still there; in onDestroy it is already gone.
    override fun onDestroyView() {
        super.onDestroyView()
        view?.player?.release()
    }

    /**
     * Each read does a fresh findViewById on the receiver view. player is typed nullable, so the
     * safe calls above do nothing for a layout without that view.
     */
    private val View.tv_play_path get() = findViewById<TextView>(R.id.tv_play_path)
    private val View.player get() = findViewById<BetterVideoPlayer?>(R.id.player)

    interface PlayFragmentListen {
        fun delete(position: Int, path: String?)
    }
}
