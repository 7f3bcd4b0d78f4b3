/*
 * Keeps a row of TextView tabs in step with a ViewPager. Categories gathered by addTabsFromUrl
 * become tabs only when display is called. A tap sets the pager's page, and the page-change
 * listener recolours the tabs, so the highlight follows both swipes and taps.
 */
package com.syneno.slideshow.customView

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.syneno.slideshow.models.CategoryModel

/** A row of category tabs tied to a ViewPager: a tap turns the page, a page change marks its tab. */
class NewVideoTabIconIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private var viewPager: ViewPager? = null
    private val listCategory = ArrayList<CategoryModel>()

    fun setViewPager(pager: ViewPager) {
        viewPager = pager
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = markTab(position)
        })
    }

    fun addTabsFromUrl(list: ArrayList<CategoryModel>) {
        // Appends to the categories already held; display rebuilds the tabs from the whole list.
        listCategory.addAll(list)
    }

    fun display() {
        removeAllViews()
        listCategory.forEachIndexed { index, category ->
            addView(TextView(context).apply {
                text = category.name
                gravity = Gravity.CENTER
                setPadding(24, 12, 24, 12)
                // Each tab captures its own index, so tab i opens page i.
                setOnClickListener { viewPager?.currentItem = index }
            })
        }
        // Highlights the pager's current page, or tab 0 when no pager is set.
        markTab(viewPager?.currentItem ?: 0)
    }

    private fun markTab(position: Int) {
        // The cast holds for the tabs built here, because display adds only TextViews.
        for (i in 0 until childCount) {
            (getChildAt(i) as TextView).setTextColor(if (i == position) Color.parseColor("#FF4081") else Color.WHITE)
        }
    }
}
