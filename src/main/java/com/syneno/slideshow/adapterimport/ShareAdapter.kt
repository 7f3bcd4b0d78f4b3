/*
 * Renders each share target as a single centred TextView with its icon drawn above the name and
 * reports taps to the Interaction. DiffUtil decides which rows change when a new list is
 * submitted.
 */
package com.syneno.slideshow.adapterimport

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.syneno.slideshow.models.ItemShare

/** The share targets: an icon over the app's name. */
class ShareAdapter(private val interaction: Interaction) : ListAdapter<ItemShare, ShareAdapter.Holder>(DIFF) {
    interface Interaction {
        fun onItemSelected(position: Int, item: ItemShare)
    }

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(parent.context).apply {
        gravity = Gravity.CENTER
        textSize = 11f
        setTextColor(Color.WHITE)
        setPadding(4, 12, 4, 12)
    })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = getItem(position)
        holder.text.text = item.Name
        // Resource id 0 leaves the left, right and bottom without a drawable, so the icon goes
        // only on top.
        holder.text.setCompoundDrawablesWithIntrinsicBounds(0, item.icon, 0, 0)
        // The position is read at tap time, so it matches the item even after the list has
        // shifted.
        holder.text.setOnClickListener { interaction.onItemSelected(holder.bindingAdapterPosition, item) }
    }

    /**
     * Rows are matched by Name, then redrawn only when ItemShare's equals reports a change.
     */
    private companion object DIFF : DiffUtil.ItemCallback<ItemShare>() {
        override fun areItemsTheSame(oldItem: ItemShare, newItem: ItemShare) = oldItem.Name == newItem.Name
        override fun areContentsTheSame(oldItem: ItemShare, newItem: ItemShare) = oldItem == newItem
    }
}
