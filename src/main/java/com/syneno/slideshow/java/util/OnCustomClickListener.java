/*
 * Callback for clickScaleView: the touched view and the release event.
 */
package com.syneno.slideshow.java.util;

import android.view.MotionEvent;
import android.view.View;

public interface OnCustomClickListener {
    void OnCustomClick(View v, MotionEvent event);
}
