/*
 * Supplies banner carousel pages from BannerCategory items. It uses one layout for every page,
 * chosen by the typeItem given at construction, because getItemViewType returns that value for
 * every position. onCreateHolder inflates the matching layout. onBindView loads the image with
 * Glide and sends clicks to onClickItemListener. Both holders look up the same image view id, so
 * binding is the same for either layout.
 */
package com.syneno.slideshow.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.syneno.slideshow.R
import com.syneno.slideshow.interfaces.model.BannerCategory
import com.youth.banner.adapter.BannerAdapter

class BannerImageAdapter(
    imageUrls: ArrayList<BannerCategory>,
    val typeItem: Int = TYPE_ITEM_DEFAULT,
    val onClickItemListener: (BannerCategory) -> Unit
) : BannerAdapter<BannerCategory, RecyclerView.ViewHolder>(imageUrls) {

    override fun onCreateHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        // Any viewType other than TYPE_ITEM_1 falls through to the default layout, including
        // values besides TYPE_ITEM_DEFAULT.
        if (viewType == TYPE_ITEM_1){
            val view = LayoutInflater.from(parent?.context)
                .inflate(R.layout.item_banner_home_type_1, parent, false)
            return ImageHolderType1(view)
        }
        val view = LayoutInflater.from(parent!!.context)
            .inflate(R.layout.item_banner_home, parent, false)
        return ImageHolder(view)
    }

    override fun onBindView(holder: RecyclerView.ViewHolder?, data: BannerCategory?, position: Int, size: Int) {
        if (holder is ImageHolder) {
            if (data?.icon.isNullOrEmpty()){
                Glide.with(holder.itemView).load(data?.category_id).into(holder.imageView)
            }else{
                Glide.with(holder.itemView)
                    .load("https://${data?.icon}")
                    .thumbnail(Glide.with(holder.itemView).load("https://${data?.thumbnail}"))
                    .into(holder.imageView)
            }
            holder.itemView.setOnClickListener {
                // When data is null the image binding still runs, but a click does nothing.
                if (data != null) {
                    onClickItemListener.invoke(data)
                }
            }
        } else if (holder is ImageHolderType1) {
            if (data?.icon.isNullOrEmpty()){
                Glide.with(holder.itemView).load(data?.category_id).into(holder.imageView)
            }else{
                Glide.with(holder.itemView)
                    .load("https://${data?.icon}")
                    .thumbnail(Glide.with(holder.itemView).load("https://${data?.thumbnail}"))
                    .into(holder.imageView)
            }
            holder.itemView.setOnClickListener {
                if (data != null) {
                    onClickItemListener.invoke(data)
                }
            }
        }
    }

    class ImageHolder(view: View) : RecyclerView.ViewHolder(view) {
        var imageView: ImageView = view.findViewById(R.id.img_banner)
    }

    class ImageHolderType1(view: View) : RecyclerView.ViewHolder(view) {
        var imageView: ImageView = view.findViewById(R.id.img_banner)
    }

    override fun getItemViewType(position: Int) = typeItem
    companion object {
        val TYPE_ITEM_DEFAULT = 0
        val TYPE_ITEM_1 = 1
    }
}
