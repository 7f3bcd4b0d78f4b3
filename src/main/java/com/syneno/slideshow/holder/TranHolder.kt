package com.syneno.slideshow.holder

import android.graphics.Typeface
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.syneno.slideshow.R
import com.syneno.slideshow.models.GifTheme

/** A row of item_trans: a filter or transition with its thumbnail, name and badges. */
class TranHolder(view: View) : RecyclerView.ViewHolder(view) {
    val img_trans: ImageView = view.findViewById(R.id.img_trans)
    val img_none: View = view.findViewById(R.id.img_none)
    val txt_trans: TextView = view.findViewById(R.id.txt_trans)
    val view_parent: View = view.findViewById(R.id.view_parent)
    val imgdownload: View = view.findViewById(R.id.imgdownload)
    val viewdownload: View = view.findViewById(R.id.viewdownload)
    val imgpro: View = view.findViewById(R.id.imgpro)

    /** Shows [item] as a theme row, bold when [current], with the download badge when [showDownload]. */
    fun bindTheme(item: GifTheme, current: Boolean, showDownload: Boolean) {
        Glide.with(itemView).load(if (item.thumb != 0) item.thumb else item.image).into(img_trans)
        img_none.visibility = if (item.id == "none") View.VISIBLE else View.GONE
        txt_trans.text = item.name
        txt_trans.typeface = if (current) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        imgpro.visibility = if (item.isPro) View.VISIBLE else View.GONE
        imgdownload.visibility = if (showDownload) View.VISIBLE else View.GONE
        viewdownload.visibility = View.GONE
    }
}
