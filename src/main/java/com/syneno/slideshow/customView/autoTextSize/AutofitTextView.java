/*
 * A one-line TextView that fits its text to the available width. The size from construction or
 * from setMaxTextSize is the ceiling, and refit lowers it in 1 px steps until the text fits or an
 * 8sp floor is reached. Fitting runs again when the text, the view size or the ceiling changes.
 * The optional gradient shader spans the view width, so it is rebuilt on each size change.
 */
package com.syneno.slideshow.customView.autoTextSize;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/** One-line TextView whose text shrinks to fit its width, never above the max size; optional gradient fill. */
public class AutofitTextView extends AppCompatTextView {
    private float maxTextSize;
    private int[] gradientColors;
    private float[] gradientPositions;

    public AutofitTextView(Context context) {
        this(context, null);
    }

    public AutofitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The ceiling starts at the XML or default text size, in pixels.
        maxTextSize = getTextSize();
        setMaxLines(1);
    }

    public void setMaxTextSize(int unit, float size) {
        // Converted to pixels; for example, 20sp at a density scale of 2 gives 40 px.
        maxTextSize = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
        refit();
    }

    public void setGradient(int[] colors, float[] positions) {
        gradientColors = colors;
        gradientPositions = positions;
        applyGradient();
    }

    private void refit() {
        // A ceiling of zero or less turns fitting off.
        if (maxTextSize <= 0) return;
        float size = maxTextSize;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Before layout the width is 0 and the size stays at the ceiling; onSizeChanged refits
        // once the width is known.
        if (width > 0) {
            float min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics());
            // Measuring is done on a copy, so the paint used for drawing is not changed.
            TextPaint paint = new TextPaint(getPaint());
            paint.setTextSize(size);
            String text = getText().toString();
            // For example, with ceiling 40 and text 340 px wide at size 40 in a 300 px space, the
            // size falls one step at a time to roughly 35, since text width grows with size.
            while (size > min && paint.measureText(text) > width) {
                size -= 1;
                paint.setTextSize(size);
            }
        }
        // The size is set in pixels, and only when it differs, to avoid needless relayouts.
        if (size != getTextSize()) super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    private void applyGradient() {
        // Nothing is applied without colours or before the width is known; onSizeChanged applies
        // the gradient later.
        if (gradientColors == null || getWidth() == 0) return;
        // The gradient runs left to right across the view, and CLAMP extends the end colours past
        // the ends.
        getPaint().setShader(new LinearGradient(0, 0, getWidth(), 0, gradientColors, gradientPositions, Shader.TileMode.CLAMP));
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refit();
        applyGradient();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refit();
    }
}
