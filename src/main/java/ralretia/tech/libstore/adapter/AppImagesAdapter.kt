/*
 * Shows a list of Int image references in a RecyclerView: submitList replaces the data and rebinds
 * every row, each row inflates item_app_image, and ImagesHolder loads its Int into ivAppImage
 * through Glide.
 */
package ralretia.tech.libstore.adapter

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.ViewTarget

import ralretia.tech.libstore.R

class AppImagesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Read by getItemCount and onBindViewHolder; editing it directly skips the refresh that
     * submitList triggers.
     */
    var list = ArrayList<Int>()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return ImagesHolder(
            LayoutInflater.from(
                parent.context
            ).inflate(
                R.layout.item_app_image,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ImagesHolder) {
            holder.bind(list[position])
        }
    }

    /**
     * Copies the items, so later changes to the caller's list do not reach the adapter; an empty
     * list clears all rows.
     */
    fun submitList(list: List<Int>) {
        this.list.clear()
        this.list.addAll(list)
        notifyDataSetChanged()
    }

    class ImagesHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: Int): ViewTarget<ImageView, Drawable> {
            return Glide.with(itemView).load(item).into(
                itemView.findViewById<ImageView>(R.id.ivAppImage)
            )
        }
    }
}
