// Stand-in for com.yy.mobile.rollingtextview.RollingTextView: a TextView whose new text rolls in from above.
package com.yy.mobile.rollingtextview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * This extends TextView and slides the whole new text in, whereas the library's view is drawn by
 * hand and rolls each character separately.
 */
public class RollingTextView extends TextView {
    private long animationDuration = 750;

    public RollingTextView(Context context) {
        super(context);
    }

    public RollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimationDuration(long duration) {
        animationDuration = duration;
    }

    /** Extra pixels between letters. */
    public void setLetterSpacingExtra(int extra) {
        setLetterSpacing(extra / getTextSize());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        boolean changed = !TextUtils.equals(text, getText());
        super.setText(text, type);
        if (changed && isLaidOut() && animationDuration > 0) {
            setTranslationY(-getHeight());
            animate().translationY(0).setDuration(animationDuration).start();
        }
    }
}
