/*
 * Touch and animation helpers for views, lists and tabs.
 */
package com.syneno.slideshow.utils

import android.graphics.Typeface
import android.os.SystemClock
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.LayoutAnimationController
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout

object ViewUtils {
    /**
     * One timestamp shared by every caller of canTouch, whatever view they serve.
     */
    private var lastTouch = 0L

    /** False for a tap within 500 ms of the last accepted one. */
    fun canTouch(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (now - lastTouch < 500) return false
        lastTouch = now
        return true
    }

    /** A click that briefly shrinks the view, then runs action. */
    fun clickScale(view: View, action: () -> Unit) {
        view.setOnClickListener { scaleThen(it, action) }
    }

    /**
     * The action runs at once and does not wait for the 80 ms shrink and 80 ms restore.
     */
    fun scaleThen(view: View, action: () -> Unit) {
        view.animate().scaleX(0.9f).scaleY(0.9f).setDuration(80)
            .withEndAction { view.animate().scaleX(1f).scaleY(1f).setDuration(80).start() }.start()
        action()
    }

    /** Fades the list's items in one after another. */
    fun runLayoutAnimation(recyclerView: RecyclerView) {
        val fade = AlphaAnimation(0f, 1f).apply { duration = 300 }
        // Each item starts 0.15 of the 300 ms fade after the one before, which is 45 ms apart.
        recyclerView.layoutAnimation = LayoutAnimationController(fade, 0.15f)
        // The data is redrawn first, and the animation is then scheduled to play on the next
        // layout pass.
        recyclerView.adapter?.notifyDataSetChanged()
        recyclerView.scheduleLayoutAnimation()
    }

    /** The selected tab's title in select/sizeSelect (sp), the others in deselect/sizeDeselect. */
    fun setFont(tabLayout: TabLayout, position: Int, select: Typeface?, deselect: Typeface?, sizeSelect: Float, sizeDeselect: Float) {
        for (i in 0 until tabLayout.tabCount) {
            val tab = tabLayout.getTabAt(i) ?: continue
            // Uses the tab's custom view when it has one, otherwise the tab's own view. A tab
            // without any TextView is left unchanged.
            val title = findText(tab.customView ?: tab.view) ?: continue
            title.typeface = if (i == position) select else deselect
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (i == position) sizeSelect else sizeDeselect)
        }
    }

    private fun findText(view: View): TextView? {
        if (view is TextView) return view
        // Searches depth-first and returns the first TextView it finds.
        if (view is ViewGroup) for (i in 0 until view.childCount) findText(view.getChildAt(i))?.let { return it }
        return null
    }
}
