package com.syneno.slideshow.customView

import android.content.Context
import android.util.AttributeSet

/** The theme category tabs. */
class TabIndicator(context: Context, attrs: AttributeSet?) : TabTranIndicator(context, attrs)
