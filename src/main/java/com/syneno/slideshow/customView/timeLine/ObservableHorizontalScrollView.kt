/*
 * A horizontal scroll view that reports each scroll change to one listener. fromUser is true while
 * a finger is down, from ACTION_DOWN until UP or CANCEL, so a fling after lift-off or a scroll set
 * by the program reports false. With scrolling disabled, the view neither intercepts nor handles
 * touches.
 */
package com.syneno.slideshow.customView.timeLine

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.HorizontalScrollView

/** A HorizontalScrollView that reports each scroll, telling the user's from the program's, and can be locked. */
class ObservableHorizontalScrollView(context: Context, attrs: AttributeSet?) : HorizontalScrollView(context, attrs) {
    fun interface OnScrollListener {
        fun onScrollChanged(view: ObservableHorizontalScrollView, x: Int, y: Int, oldX: Int, oldY: Int, fromUser: Boolean)
    }

    private var listener: OnScrollListener? = null
    private var scrollingEnabled = true
    private var touching = false

    fun setOnScrollListener(listener: OnScrollListener) {
        this.listener = listener
    }

    fun setScrollingEnabled(enabled: Boolean) {
        scrollingEnabled = enabled
    }

    /**
     * When disabled, touches are never taken from child views.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = scrollingEnabled && super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Returning false lets the parent handle the gesture.
        if (!scrollingEnabled) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> touching = true
            // Cleared on lift-off, so fling scrolls after it report fromUser false.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> touching = false
        }
        return super.onTouchEvent(ev)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // The touch flag at the moment of the scroll becomes fromUser.
        listener?.onScrollChanged(this, l, t, oldl, oldt, touching)
    }
}
