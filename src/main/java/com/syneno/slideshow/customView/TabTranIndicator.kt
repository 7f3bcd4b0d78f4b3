/*
 * A scrolling row of category tabs. addTabsFromUrl stores the titles, and display builds one
 * TextView per title inside a single inner LinearLayout. A tap only reports onTabClicked.
 * setCurrentTab moves the highlight and reports onTabChanged when the position differs from the
 * current one.
 */
package com.syneno.slideshow.customView

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.syneno.slideshow.models.DataCategory

/** A scrolling row of category tabs. */
open class TabTranIndicator(context: Context, attrs: AttributeSet?) : HorizontalScrollView(context, attrs) {
    interface OnTabListener {
        fun onTabClicked(position: Int)
        fun onTabChanged(position: Int)
    }

    /**
     * The one inner row holds all the tabs, because a HorizontalScrollView takes a single direct
     * child.
     */
    private val row = LinearLayout(context).also { addView(it) }
    private var titles: List<String> = emptyList()
    private var listener: OnTabListener? = null
    private var currentTab = 0

    fun addTabsFromUrl(categories: List<DataCategory>) {
        // A null category name becomes an empty title.
        titles = categories.map { it.name ?: "" }
    }

    fun setListener(listener: OnTabListener) {
        this.listener = listener
    }

    /** Builds the tabs added by addTabsFromUrl. */
    fun display() {
        row.removeAllViews()
        titles.forEachIndexed { i, title ->
            row.addView(TextView(context).apply {
                text = title
                gravity = Gravity.CENTER
                setPadding(32, 16, 32, 16)
                // A click only reports the index; the highlight moves when setCurrentTab is
                // called.
                setOnClickListener { listener?.onTabClicked(i) }
            })
        }
        // Reapplies the highlight to the new views; the position is unchanged, so onTabChanged is
        // not called.
        setCurrentTab(currentTab)
    }

    fun setCurrentTab(position: Int) {
        // changed is worked out before currentTab is overwritten.
        val changed = position != currentTab
        currentTab = position
        for (i in 0 until row.childCount) {
            (row.getChildAt(i) as TextView).apply {
                setTextColor(if (i == position) Color.parseColor("#FCA352") else Color.WHITE)
                typeface = if (i == position) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            }
        }
        // For example, with tab 0 current, setCurrentTab(0) repaints without a callback, while
        // setCurrentTab(2) calls onTabChanged(2).
        if (changed) listener?.onTabChanged(position)
    }
}
