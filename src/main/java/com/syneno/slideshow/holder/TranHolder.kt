package com.syneno.slideshow.holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syneno.slideshow.R

/** A row of item_trans: a filter or transition with its thumbnail, name and badges. */
class TranHolder(view: View) : RecyclerView.ViewHolder(view) {
    val img_trans: ImageView = view.findViewById(R.id.img_trans)
    val img_none: View = view.findViewById(R.id.img_none)
    val txt_trans: TextView = view.findViewById(R.id.txt_trans)
    val view_parent: View = view.findViewById(R.id.view_parent)
    val imgdownload: View = view.findViewById(R.id.imgdownload)
    val viewdownload: View = view.findViewById(R.id.viewdownload)
    val imgpro: View = view.findViewById(R.id.imgpro)
}
