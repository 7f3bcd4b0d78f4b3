// Stand-in for com.jaygoo.widget.RangeSeekBar: a single-thumb seek bar over 0..100 with the calls the app makes.
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeSeekBar extends View {
    private final SeekBar leftSeekBar = new SeekBar();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRangeChangedListener listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBar getLeftSeekBar() {
        return leftSeekBar;
    }

    public float getProgress() {
        return leftSeekBar.progress;
    }

    public void setProgress(float progress) {
        // The value is clamped to a fixed 0..100 here, whereas the library's bounds come from
        // setRange or layout attributes.
        leftSeekBar.progress = Math.max(0f, Math.min(100f, progress));
        invalidate();
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getWidth() == 0) return false;
        if (listener != null && event.getAction() == MotionEvent.ACTION_DOWN) listener.onStartTrackingTouch(this, true);
        setProgress(event.getX() * 100f / getWidth());
        if (listener != null) {
            listener.onRangeChanged(this, getProgress(), getProgress(), true);
            listener.onProgress(this, getProgress());
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) listener.onStopTrackingTouch(this, true);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        float x = getWidth() * getProgress() / 100f;
        paint.setStrokeWidth(y / 3f);
        paint.setColor(Color.GRAY);
        canvas.drawLine(0, y, getWidth(), y, paint);
        paint.setColor(Color.WHITE);
        canvas.drawLine(0, y, x, y, paint);
        canvas.drawCircle(x, y, y / 1.5f, paint);
    }
}
