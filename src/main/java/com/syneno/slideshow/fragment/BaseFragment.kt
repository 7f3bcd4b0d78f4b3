package com.syneno.slideshow.fragment

import android.view.View
import com.syneno.slideshow.activity.MainActivity
import com.syneno.slideshow.fragment.render.RenderFragment
import com.syneno.slideshow.imagetovideo.VideoMaker

/** Base of the editor, template, GIF and music-category screens. */
open class BaseFragment : MySupportFragment() {
    override fun setCurrentScreen(firebase: String) = super.setCurrentScreen(firebase)

    override fun vlogger(show: String) = super.vlogger(show)

    /** Hands [maker] to MainActivity and starts rendering it, its song cut or looped to the video's length. */
    fun startRender(maker: VideoMaker, hasAudio: Boolean) {
        val song = maker.song
        val longer = song != null && song.duration > maker.totalDuration
        (activity as MainActivity).mainVideoMaker = maker
        start(RenderFragment(song != null, longer, song != null && !longer, hasAudio, longer))
    }

    /** Shows each panel that is not shown yet, sliding it up from the bottom. */
    fun animationShowFromBottom(vararg views: View?) {
        for (view in views) {
            if (view == null || view.visibility == View.VISIBLE) continue
            view.visibility = View.VISIBLE
            view.translationY = if (view.height > 0) view.height.toFloat() else 300f
            view.animate().translationY(0f).setDuration(300).start()
        }
    }
}
