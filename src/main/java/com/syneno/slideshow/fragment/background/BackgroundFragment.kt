package com.syneno.slideshow.fragment.background

import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.syneno.slideshow.R
import com.syneno.slideshow.fragment.MySupportFragment
import com.syneno.slideshow.fragment.gif.GifFragment
import com.syneno.slideshow.fragment.home.popOrGoHome
import com.syneno.slideshow.fragment.main.MainFragment
import com.syneno.slideshow.models.ItemRewardModel
import java.io.File

/**
 * The photo picker. The photos picked, in the order picked, start a slideshow (MainFragment),
 * or, when a callback is given, go back to it; with a [limit], as soon as that many are picked.
 */
class BackgroundFragment private constructor(
    private val limit: Int,
    private val onPicked: ((List<String>) -> Unit)?,
    private val reward: ItemRewardModel?,
    private val type: Int
) : MySupportFragment() {
    constructor() : this(0, null, null, 0)

    /** The GIF editor starts with the gift item [reward] unlocked and in use. */
    constructor(reward: ItemRewardModel) : this(0, null, reward, 0)

    /** [type] 1 (music video) opens the music picker once the slideshow starts. */
    constructor(type: Int) : this(0, null, null, type)

    /** Hands each picked path to [onPicked]; [single] returns on the first tap. */
    constructor(single: Boolean, onPicked: (String) -> Unit) : this(if (single) 1 else 0, { it.forEach(onPicked) }, null, 0)

    /** Hands back the list once [count] photos are picked. */
    constructor(count: Int, onPicked: (List<String>) -> Unit) : this(count, onPicked, null, 0)

    private val photos = ArrayList<String>()
    private val selected = ArrayList<String>()

    private class PhotoHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.img_photo)
        val order: TextView = view.findViewById(R.id.txt_order)
    }

    private val adapter = object : RecyclerView.Adapter<PhotoHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            PhotoHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_photo_pick, parent, false))

        override fun onBindViewHolder(holder: PhotoHolder, position: Int) {
            val path = photos[position]
            Glide.with(holder.image).load(File(path)).into(holder.image)
            val order = selected.indexOf(path)
            holder.order.visibility = if (order < 0) View.GONE else View.VISIBLE
            holder.order.text = (order + 1).toString()
            holder.itemView.setOnClickListener { pick(path) }
        }

        override fun getItemCount() = photos.size
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_background, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setCurrentScreen("Background_View")
        photos.clear()
        requireContext().contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media.DATA),
            null, null, MediaStore.Images.Media.DATE_ADDED + " DESC"
        )?.use { while (it.moveToNext()) photos.add(it.getString(0)) }
        view.findViewById<RecyclerView>(R.id.rcv_photos).let {
            it.layoutManager = GridLayoutManager(context, 3)
            it.adapter = adapter
        }
        view.findViewById<View>(R.id.btn_background_back).setOnClickListener { onBackPressedSupport() }
        view.findViewById<View>(R.id.btn_background_next).setOnClickListener { next() }
        view.findViewById<View>(R.id.btn_background_next).visibility = if (limit > 0) View.GONE else View.VISIBLE
        showCount()
    }

    /** The picker a link opened goes home on Back, as Gallery and Store do. */
    override fun onBackPressedSupport(): Boolean {
        if (onPicked == null) popOrGoHome() else pop()
        return true
    }

    private fun pick(path: String) {
        if (!selected.remove(path)) selected.add(path)
        adapter.notifyDataSetChanged()
        showCount()
        if (selected.size == limit) next()
    }

    private fun showCount() {
        view?.findViewById<TextView>(R.id.txt_selected_count)?.text = getString(R.string.editor_selected, selected.size)
    }

    private fun next() {
        if (selected.isEmpty()) {
            Toast.makeText(context, R.string.editor_pick_photos, Toast.LENGTH_SHORT).show()
            return
        }
        onPicked?.let {
            it(ArrayList(selected))
            pop()
            return
        }
        if (reward != null) return start(GifFragment(ArrayList(selected), reward))
        start(MainFragment(ArrayList(selected)).apply { if (type == 1) openOnStart = "Slideshow_Music" })
    }
}
