/*
 * Shows the slides as a horizontal strip of square thumbnails, each as tall as the strip and
 * loaded from the image's file path with Glide. The adapter reads the list handed to setListImage
 * by reference, so a drag reorders the caller's own list and the caller sees the new order without
 * a callback.
 */
package com.syneno.slideshow.components

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.syneno.slideshow.models.ImageModel
import java.io.File
import java.util.Collections

/** The slides in order; dragging one moves it in the list it was given. */
class MyListImageController(context: Context?, private val recycler: RecyclerView?) {
    private var list: MutableList<ImageModel> = ArrayList()
    private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(ImageView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(parent.height, parent.height)
                scaleType = ImageView.ScaleType.CENTER_CROP
                setPadding(4, 4, 4, 4)
            }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            Glide.with(holder.itemView).load(File(list[position].path)).into(holder.itemView as ImageView)
        }

        override fun getItemCount() = list.size
    }

    init {
        recycler?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recycler?.adapter = adapter
        // Dragging works to the start and end; the swipe flags are 0, so swiping is off and
        // onSwiped has nothing to do.
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.START or ItemTouchHelper.END, 0) {
            override fun onMove(rv: RecyclerView, from: RecyclerView.ViewHolder, to: RecyclerView.ViewHolder): Boolean {
                // Each onMove swaps the two positions: dragging slide A over B and then over C
                // turns A, B, C into B, A, C and then B, C, A. Returning true tells the helper the
                // move was done.
                Collections.swap(list, from.bindingAdapterPosition, to.bindingAdapterPosition)
                adapter.notifyItemMoved(from.bindingAdapterPosition, to.bindingAdapterPosition)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
        }).attachToRecyclerView(recycler)
    }

    /**
     * Keeps the given list itself, not a copy, and redraws every thumbnail.
     */
    fun setListImage(list: MutableList<ImageModel>) {
        this.list = list
        adapter.notifyDataSetChanged()
    }
}
