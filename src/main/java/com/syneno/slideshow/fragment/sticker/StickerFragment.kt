/*
 * Shows one category's stickers from assets in a grid of four columns and reports a tapped sticker
 * to the listener. The category is set by newInstance and the listener by setStickerListener, both
 * as plain fields rather than fragment arguments. onViewCreated sets up nothing when the category
 * or its sticker list is null. A tap decodes the full asset and passes it on, together with
 * whether the sticker may be used.
 */
package com.syneno.slideshow.fragment.sticker

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.syneno.slideshow.R
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.interfaces.StickerListener
import com.syneno.slideshow.models.CategoryModel

/** One page of the sticker panel: the stickers of a category, loaded from assets. */
class StickerFragment : Fragment() {
    private var category: CategoryModel? = null
    private var stickerListener: StickerListener? = null

    companion object {
        fun newInstance(category: CategoryModel) = StickerFragment().apply { this.category = category }
    }

    fun setStickerListener(listener: StickerListener) {
        stickerListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sticker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With no category or no sticker list, the grid gets no layout manager or adapter and
        // stays empty.
        val stickers = category?.listSticker ?: return
        val recycler = view.findViewById<RecyclerView>(R.id.recycle_sticker)
        recycler.layoutManager = GridLayoutManager(context, 4)
        recycler.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_sticker, parent, false)
            ) {}

            override fun getItemCount() = stickers.size

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val link = stickers[position].stickerLink
                // The item_sticker root must be an ImageView. Glide loads the thumbnail through an
                // android_asset file URI.
                Glide.with(holder.itemView).load("file:///android_asset/$link").into(holder.itemView as ImageView)
                holder.itemView.setOnClickListener {
                    // The full bitmap is decoded from assets on tap, on the main thread, and use
                    // closes the stream afterwards.
                    val bitmap = requireContext().assets.open(link).use { BitmapFactory.decodeStream(it) }
                    // The flag is true for a free category or a premium user. A pro category for a
                    // non-premium user gives false.
                    stickerListener?.onPickSticker(bitmap, category?.isPro != true || AppConst.isPREMIUM)
                }
            }
        }
    }
}
