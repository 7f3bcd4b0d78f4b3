/*
 * Lists the .mp4 files in AppConst.FOLDER_Video. getVideo reads and sorts them on a background
 * thread, then posts to the main thread to replace listVideo and refresh the adapter and the empty
 * label through showList. A tap opens PlayVideoFragment through the parent MySupportFragment with
 * this fragment as its listener, so a delete made there comes back to delete() and leaves the
 * list.
 */
package com.syneno.slideshow.fragment.gallery

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.syneno.slideshow.R
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.fragment.MySupportFragment
import com.syneno.slideshow.fragment.play_video.PlayVideoFragment
import com.syneno.slideshow.models.MyVideo
import java.io.File

/** The saved videos (mp4 files in AppConst.FOLDER_Video), newest first; a tap plays one. */
class YourVideoFragment : Fragment(), PlayVideoFragment.PlayFragmentListen {
    /**
     * Only touched on the main thread; the worker thread builds a separate list and hands it over.
     */
    private val listVideo = ArrayList<MyVideo>()
    private val adapter = VideoAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_your_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.rv_your_video).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@YourVideoFragment.adapter
        }
        getVideo()
    }

    private fun getVideo() {
        Thread {
            // listFiles returns null when the folder is missing or unreadable, and orEmpty turns
            // that into an empty list, which shows the empty label. Each MyVideo takes the path,
            // the file name and the lastModified time in milliseconds.
            val videos = File(AppConst.FOLDER_Video).listFiles { f -> f.isFile && f.name.endsWith(".mp4") }.orEmpty()
                .map { MyVideo(it.path, it.name, it.lastModified()) }.sortedWith(YourVideoFragmentGetVideoComparator.INSTANCE)
            // The adapter's list may only change on the main thread, hence the post rather than a
            // direct update.
            Handler(Looper.getMainLooper()).post {
                listVideo.clear()
                listVideo.addAll(videos)
                showList()
            }
        }.start()
    }

    private fun showList() {
        adapter.notifyDataSetChanged()
        // view is null once the view is destroyed, so a late post only refreshes the adapter.
        view?.findViewById<View>(R.id.tv_your_video_empty)?.visibility = if (listVideo.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun delete(position: Int, path: String?) {
        // Matches by path and removes every entry with that path; the position argument is not
        // consulted.
        listVideo.removeAll { it.path == path }
        listVideo.sortWith(YourVideoFragmentComparator.INSTANCE)
        showList()
    }

    inner class VideoAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = listVideo.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_my_video, parent, false)
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val video = listVideo[position]
            val item = holder.itemView
            Glide.with(item).load(File(video.path)).placeholder(R.drawable.gallery_video_placeholder)
                .into(item.findViewById<ImageView>(R.id.iv_video_thumb))
            item.findViewById<TextView>(R.id.tv_video_name).text = video.name
            // The file's lastModified milliseconds, shown in the device's default time zone.
            item.findViewById<TextView>(R.id.tv_video_date).text = DateFormat.format("yyyy-MM-dd HH:mm", video.date)
            item.setOnClickListener {
                // adapterPosition is read at tap time, so it reflects any moves since binding.
                val play = PlayVideoFragment(video, holder.adapterPosition)
                // setListener hooks delete() up to the player. The screen is started through the
                // parent because this is a plain child Fragment, and the cast throws if the parent
                // is not a MySupportFragment.
                play.setListener(this@YourVideoFragment)
                (parentFragment as MySupportFragment).start(play)
            }
        }
    }

    /**
     * compareNewestFirst orders by date, descending: with dates 200 and 100 it returns
     * 100.compareTo(200) < 0, so the video with date 200 comes first.
     */
    companion object {
        /** The order getVideo() lists the saved videos in, and the list keeps after a change: newest first. */
        @JvmStatic
        fun compareNewestFirst(video1: MyVideo, video2: MyVideo): Int = video2.date.compareTo(video1.date)
    }
}
