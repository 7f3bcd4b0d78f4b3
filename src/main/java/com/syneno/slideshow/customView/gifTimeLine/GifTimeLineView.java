/*
 * A horizontally scrolling timeline that draws second marks and a filled bar for each GIF item,
 * and lets the user select an item by tapping it, then move it or trim its edges by dragging.
 * Every position uses x = start ms / 1000 * secondToPixel + startXPixel, and the view is one
 * screen wider than the timeline, leaving half a screen of padding at each end. ACTION_DOWN picks
 * a drag mode in getItemIsTouch, ACTION_MOVE applies the drag to the start and duration captured
 * at the down event, and a short ACTION_UP selects the item under the finger. Results are reported
 * through GifTimeLineListener and TimeLineListener, and listImage and hashMapImage hold the same
 * items, keyed by id.
 */
package com.syneno.slideshow.customView.gifTimeLine;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.syneno.slideshow.R;
import com.syneno.slideshow.enumm.DrawType;
import com.syneno.slideshow.enumm.THUMB;
import com.syneno.slideshow.interfaces.timeLine.TimeLineListener;
import com.syneno.slideshow.java.PhotorTool;
import com.syneno.slideshow.models.GifImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GifTimeLineView extends View {

    private TextPaint mTimecodePaint;

    /**
     * Pixels per second of timeline. init replaces this default with one sixteenth of the display
     * width, e.g. 1080 / 16 = 67 with integer division.
     */
    private int secondToPixel = 400;
    private int screenWidth = 1;
    private int heightBitmap;
    private int widthBitmap;
    private int bottomText = 40;
    private int space = 10;
    private int positionItemEdit = -1;
    private int currentWidth;
    private int viewHeight;
    private int startXPixel = 0;
    private int startDrawBitmap = 0;
    private int endDrawBitmap = 0;
    private int areaThumb = 10;
    private int minSecond = 2;
    private int minPixel = 100;
    private int widthPixelChange;
    private float imageTransitionSize = 100;
    /**
     * Wall-clock time of the last ACTION_DOWN, in milliseconds.
     */
    private long time = 0;
    private int currentWidthView2;
    private float touchY;

    private float totalSecond = 20;
    private float touchX;
    private Bitmap leftBitmap;
    private Bitmap rightBitmap;
    private Rect rectSrcBitmap;
    /**
     * Full measured width in pixels, set by setTime and read by onMeasure and getScrollByPercent.
     */
    private int currentWidthView;
    /**
     * Part of the selected item the current drag acts on; ACTION_UP and ACTION_CANCEL put it back
     * to NONE.
     */
    private THUMB currrentThumb = THUMB.NONE;
    private TimeLineListener timeLineListener;
    private DrawType currentDrawType = DrawType.NORMAL;
    private Bitmap fadeBitmap;
    private Paint paintLine;
    private Paint mTimeCurrentPaint;
    private Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    private TextPaint mDotPaint;
    /**
     * listImage gives the drawing order and is hit-tested from its end; hashMapImage serves
     * lookups by id.
     */
    private ArrayList<GifImage> listImage = new ArrayList<>();
    private HashMap<String, GifImage> hashMapImage = new HashMap<>();
    private GifImage mGifImageCurrent = null;
    private Paint mGifTimePaint;
    private GifTimeLineListener mGifTimeLineListener = null;
    /**
     * Half-width of the grab zone around each edge of the selected bar, 12 dp.
     */
    private int touchPixel = 0;
    /**
     * Start and duration of the selected item captured at ACTION_DOWN; each ACTION_MOVE recomputes
     * from these rather than adding to the last move, so small steps don't pile up rounding
     * errors.
     */
    private int startTime = 0;
    private int durationTime = 0;

    public GifTimeLineView(Context context) {
        super(context);
        init();
    }

    public GifTimeLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GifTimeLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Renders the vector at its intrinsic size into a new ARGB_8888 bitmap.
     */
    private Bitmap getBitmap(VectorDrawable vectorDrawable) {
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns the bitmap of a bitmap drawable, or renders a vector drawable into a new bitmap.
     */
    private Bitmap getBitmap(Context context, int drawableResId) {
        // A null drawable fails both instanceof checks and ends in the exception branch.
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof VectorDrawable) {
            return getBitmap((VectorDrawable) drawable);
        } else {
            throw new IllegalArgumentException("unsupported drawable type");
        }
    }

    public int getSecondToPixel() {
        return secondToPixel;
    }

    private void init() {
        this.secondToPixel = PhotorTool.getDisplayInfo().widthPixels / 16;
        // Must follow the secondToPixel assignment above, or minPixel would use the 400 default.
        this.minPixel = minSecond * secondToPixel;
        this.screenWidth = PhotorTool.getDisplayInfo().widthPixels;
        this.heightBitmap = (int) PhotorTool.convertDpToPixel(46, getContext());
        this.widthBitmap = this.heightBitmap / 3;
        // Time zero sits at the middle of the screen, e.g. x = 540 on a 1080 px display.
        this.startXPixel = this.screenWidth / 2;
        bottomText = (int) PhotorTool.convertDpToPixel(10, getContext());

        fadeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fade);

        leftBitmap = getBitmap(getContext(), R.drawable.ic_gif_time_left);
        rightBitmap = getBitmap(getContext(), R.drawable.ic_gif_time_right);
        // The same source rectangle is used for rightBitmap in drawGifController.
        rectSrcBitmap = new Rect(0, 0, leftBitmap.getWidth(), leftBitmap.getHeight());

        touchPixel = (int) PhotorTool.convertDpToPixel(12, getContext());
        paintLine = new Paint();
        paintLine.setColor(Color.WHITE);
        paintLine.setStrokeWidth(convertDpToPixel(2));

        mTimecodePaint = new TextPaint();
        mTimecodePaint.setTextSize(convertDpToPixel(7));
        mTimecodePaint.setAntiAlias(true);
        mTimecodePaint.setTextAlign(Paint.Align.CENTER);
        mTimecodePaint.setTypeface(ResourcesCompat.getFont(getContext(), R.font.dosis));
        mTimecodePaint.setColor(Color.parseColor("#979797"));

        mTimeCurrentPaint = new Paint();
        mTimeCurrentPaint.setTextSize(convertDpToPixel(26));
        mTimeCurrentPaint.setAntiAlias(true);
        mTimeCurrentPaint.setTypeface(ResourcesCompat.getFont(getContext(), R.font.dosis));
        mTimeCurrentPaint.setColor(Color.BLACK);
        mTimeCurrentPaint.getFontMetrics(fontMetrics);

        mDotPaint = new TextPaint();
        mDotPaint.setAntiAlias(true);
        mDotPaint.setTextAlign(Paint.Align.CENTER);
        mDotPaint.setTextSize(convertDpToPixel(14));
        mDotPaint.setColor(Color.parseColor("#979797"));

        mGifTimePaint = new Paint();
        mGifTimePaint.setAntiAlias(true);
        mGifTimePaint.setStyle(Paint.Style.FILL);
        mGifTimePaint.setColor(Color.parseColor("#B3FCA352"));
    }

    /**
     * Null is ignored. A second item with an existing id adds a second list entry, while the map
     * keeps only the newest.
     */
    public void addImage(GifImage image) {
        if (image != null) {
            listImage.add(image);
            hashMapImage.put(image.id, image);
            invalidate();
        }
    }

    /**
     * The list is replaced, but the map is only added to, so ids from an earlier list stay in
     * hashMapImage.
     */
    public void setListImage(List<GifImage> listImageP) {
        if (listImageP != null) {
            listImage.clear();
            listImage.addAll(listImageP);
            for (GifImage image : listImageP) {
                hashMapImage.put(image.id, image);
            }
            invalidate();
        }
    }

    public void setTime(int second) {
        totalSecond = second;
        // Example: 20 s at 67 px/s on a 1080 px screen gives 1340 + 1080 = 2420 px; requestLayout
        // makes onMeasure apply it.
        currentWidthView = (int) (secondToPixel * totalSecond + screenWidth);
        requestLayout();
    }

    public void setTimeLineListener(TimeLineListener listener) {
        timeLineListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getSize(heightMeasureSpec) > 0) {
            // A zero height spec keeps the last positive height.
            viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        }
        // Integer division drops fractions: (2420 - 1080) / 67 = 20. Before setTime, the width is
        // 0, which gives -16, so drawTextTime draws nothing.
        totalSecond = (currentWidthView - screenWidth) / secondToPixel;
        setMeasuredDimension(currentWidthView, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Order sets the layering: marks first, then bars, then the selected item's handles on
        // top.
        super.onDraw(canvas);
        drawTextTime(canvas);
        drawGifTime(canvas);
        drawGifController(canvas);
    }

    private void drawGifController(Canvas canvas) {
        if (mGifImageCurrent != null) {
            float startDraw = (mGifImageCurrent.getStart() / 1000f) * secondToPixel + startXPixel;
            float endDraw = (mGifImageCurrent.getDuration() / 1000f) * secondToPixel + startDraw;
            int top = 2 * bottomText;
            int bottom = heightBitmap + 2 * bottomText;
            // Half the handle width after scaling the bitmap to heightBitmap tall while keeping
            // its aspect ratio. For a 30x90 bitmap and heightBitmap 138: 138 * 30 / 90 / 2 = 23,
            // so each handle is centred on a bar edge.
            int widthLeft = (heightBitmap * rectSrcBitmap.width() / rectSrcBitmap.height()) / 2;

            canvas.drawBitmap(leftBitmap, rectSrcBitmap, new Rect((int) (startDraw - widthLeft), top, (int) (startDraw + widthLeft), bottom), null);
            canvas.drawBitmap(rightBitmap, rectSrcBitmap, new Rect((int) (endDraw - widthLeft), top, (int) (endDraw + widthLeft), bottom), null);
        }

    }

    private void drawGifTime(Canvas canvas) {
        for (GifImage image : listImage) {
            float startDraw = (image.getStart() / 1000f) * secondToPixel + startXPixel;
            float endDraw = startDraw + (image.getDuration() / 1000f) * secondToPixel;
            // Bars fill the band from 2 * bottomText to 2 * bottomText + heightBitmap, the same
            // band getItemIsTouch tests.
            canvas.drawRect(startDraw, 2 * bottomText, endDraw, 2 * bottomText + heightBitmap, mGifTimePaint);
        }
    }

    private void drawTextTime(Canvas canvas) {
        float secondDraw = totalSecond;
        // Draws for i < totalSecond, so for 20 s the marks run 0 to 19 and no mark is drawn at the
        // final second.
        for (int i = 0; i < secondDraw; i++) {
            String timeText;
            // Odd seconds get a dot and even seconds an m:ss label, on a baseline at 1.25 *
            // bottomText.
            if (i % 2 != 0) {
                timeText = " . ";
                canvas.drawText(timeText, i * secondToPixel + startXPixel, bottomText * 1.25f, mDotPaint);
            } else {
                timeText = getTimeFromSecond(i);
                canvas.drawText(timeText, i * secondToPixel + startXPixel, bottomText * 1.25f, mTimecodePaint);
            }

        }
    }

    private String getTimeFromSecond(int second) {
        // Example: 75 gives "1:15" and 5 gives "0:05".
        String minutes = (second / 60) + "";
        String seconds = (second % 60) + "";
        if ((second % 60) < 10) seconds = "0" + seconds;
        return minutes + ":" + seconds;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                time = System.currentTimeMillis();
                // Snapshot of the width taken at the start of the gesture.
                currentWidthView2 = currentWidthView;
                getItemIsTouch();
                // Returning true on down is what makes the view receive the following MOVE and UP
                // events.
                return true;
            case MotionEvent.ACTION_MOVE:
                float currentX = event.getX();
                if (mGifImageCurrent != null) {
                    // Distance since the down event, not since the last move. At 67 px/s, a 33.5
                    // px drag is 500 ms, truncated toward zero.
                    int distanceMoveMili = pixelToMilliSecond(currentX - touchX);
                    if (currrentThumb == (THUMB.CENTER)) {
                        // Moving keeps the duration. A move is applied only if the item stays
                        // within 0 to totalSecond * 1000; otherwise it is dropped and the item
                        // stays at its last accepted position.
                        if ((startTime + distanceMoveMili) >= 0 && (startTime + distanceMoveMili + mGifImageCurrent.getDuration()) <= totalSecond * 1000) {
                            mGifImageCurrent.setStart(startTime + distanceMoveMili);
                            scroll();
                            invalidate();
                        }
                    } else if (currrentThumb == (THUMB.LEFT)) {
                        // The end stays at startTime + durationTime, and distanceMoveMili <
                        // durationTime keeps the duration above zero. Example: start 1000,
                        // duration 3000, drag +500 gives start 1500, duration 2500.
                        if (startTime + distanceMoveMili >= 0 && distanceMoveMili < durationTime) {
                            mGifImageCurrent.setStart(startTime + distanceMoveMili);
                            mGifImageCurrent.setDuration(durationTime - distanceMoveMili);
                            scroll();
                            invalidate();
                        }
                    } else if (currrentThumb == (THUMB.RIGHT)) {
                        // The start stays fixed. distanceMoveMili > -durationTime keeps the
                        // duration positive, and the end may not pass totalSecond * 1000.
                        if (distanceMoveMili > -durationTime && startTime + distanceMoveMili + durationTime <= totalSecond * 1000) {
                            mGifImageCurrent.setDuration(durationTime + distanceMoveMili);
                            scroll();
                            invalidate();
                        }
                    }

                }

                // MOVE is consumed even when no thumb is active.
                return true;
            case MotionEvent.ACTION_CANCEL:
                currrentThumb = THUMB.NONE;
                break;
            case MotionEvent.ACTION_UP:
                currrentThumb = THUMB.NONE;
                // a short tap selects the item under the finger
                if (event.getEventTime() - event.getDownTime() < 120) {
                    getCurrentItem();
                }

                if (currentDrawType == (DrawType.EDIT_TIME)) {
                    if (timeLineListener != null) timeLineListener.updateDuration();
                }

                break;
        }
        return super.onTouchEvent(event);
    }

    private void scroll() {
        // Reports the selected item's current pixel span after each accepted drag step.
        float startDraw = (mGifImageCurrent.getStart() / 1000f) * secondToPixel + startXPixel;
        float endDraw = (mGifImageCurrent.getDuration() / 1000f) * secondToPixel + startDraw;
        if (mGifTimeLineListener != null) mGifTimeLineListener.scroll(startDraw, endDraw);
    }

    private void clickTransition(int i) {
        invalidate();
    }

    private void getCurrentItem() {
        if (listImage == null || listImage.isEmpty()) return;

        // Searching from the end means the item added last, which is drawn on top, wins where bars
        // overlap. Only x is tested, and a tap outside every bar clears the selection.
        for (int i = listImage.size() - 1; i >= 0; i--) {
            float startDraw = (listImage.get(i).getStart() / 1000f) * secondToPixel + startXPixel;
            float endDraw = (listImage.get(i).getDuration() / 1000f) * secondToPixel + startDraw;

            if (touchX <= endDraw && touchX >= startDraw) {
                mGifImageCurrent = listImage.get(i);
                postInvalidate();
                if (mGifTimeLineListener != null) {
                    mGifTimeLineListener.selectGifImage(mGifImageCurrent);
                }
                return;
            }
        }
        mGifImageCurrent = null;
        invalidate();
    }

    private void getItemIsTouch() {
        int top = 2 * bottomText;
        int bottom = 2 * bottomText + heightBitmap;
        // Touches outside the bar band, or with nothing selected, leave the outer scrolling
        // enabled.
        if (mGifImageCurrent != null && touchY > top && touchY < bottom) {
            startTime = mGifImageCurrent.getStart();
            durationTime = mGifImageCurrent.getDuration();
            float startDraw = (mGifImageCurrent.getStart() / 1000f) * secondToPixel + startXPixel;
            float endDraw = (mGifImageCurrent.getDuration() / 1000f) * secondToPixel + startDraw;

            // More than touchPixel inside both edges is a move. Within touchPixel of the start is
            // LEFT, and near the end is RIGHT. A bar narrower than 2 * touchPixel has no move
            // zone, and where the two edge zones overlap, LEFT is tested first. A touch exactly on
            // startDraw + touchPixel matches none of the three and enables scrolling.
            if (touchX > startDraw + touchPixel && touchX < endDraw - touchPixel) {
                currrentThumb = THUMB.CENTER;
                if (mGifTimeLineListener != null) mGifTimeLineListener.enableScroll(false);
            } else if (touchX < startDraw + touchPixel && touchX > startDraw - touchPixel) {
                currrentThumb = THUMB.LEFT;
                if (mGifTimeLineListener != null) mGifTimeLineListener.enableScroll(false);
            } else if (touchX < endDraw + touchPixel && touchX > endDraw - touchPixel) {
                currrentThumb = THUMB.RIGHT;
                if (mGifTimeLineListener != null) mGifTimeLineListener.enableScroll(false);
            } else {
                if (mGifTimeLineListener != null) mGifTimeLineListener.enableScroll(true);
            }

        } else {
            if (mGifTimeLineListener != null) mGifTimeLineListener.enableScroll(true);
        }

    }


    public int getScrollByPercent(float percent) {
        // Scrollable range times the fraction, e.g. 0.5 of (2420 - 1080) gives 670.
        return (int) ((currentWidthView - screenWidth) * percent);
    }

    private int secondToPixel(int second) {
        // Converts seconds to an x position that includes the half-screen offset.
        return secondToPixel * second + startXPixel;
    }

    private float secondToPixel(float second) {
        return secondToPixel * second + startXPixel;
    }

    private int pixelToMilliSecond(float pixel) {
        // Inverse scale without the offset, so it converts distances, not positions.
        return (int) (1000 * pixel / secondToPixel);
    }

    private float convertDpToPixel(float dp) {
        Resources resources = getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by densityDpi / 160, e.g. 2 dp at 480 dpi is 6 px.
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public void setGifTimeLineListener(GifTimeLineListener gifTimeLineListener) {
        mGifTimeLineListener = gifTimeLineListener;
    }

    public void setCurrentGif(String id) {
        // An unknown id gives null, which clears the selection.
        mGifImageCurrent = hashMapImage.get(id);
        invalidate();
    }

    public GifImage removeGif(String id) {
        // The selection is cleared if it is the removed item. Only the first list entry with this
        // id is removed, and the map's entry, or null, is returned.
        if (id == null || listImage == null) return null;
        if (mGifImageCurrent != null && id.equals(mGifImageCurrent.id)) {
            mGifImageCurrent = null;
        }
        GifImage remove = hashMapImage.remove(id);
        for (int i = 0; i < listImage.size(); i++) {
            if (listImage.get(i).id.equals(id)) {
                listImage.remove(i);
                break;
            }
        }
        invalidate();
        return remove;
    }

    public void updateTimeGif(int limitMillis) {
        for (GifImage gifImage : listImage) {
            // Any item ending after the limit is pulled back to end 50 ms before it. Example: with
            // a 5000 limit, start 4000 and duration 2000 becomes start 2950. An item longer than
            // the limit less 50 ms instead starts at 0 with duration limit - 50.
            if (gifImage.getStart() + gifImage.getDuration() > limitMillis) {
                // The 50 ms margin also applies to items that fit: an item ending at exactly
                // limitMillis is not moved.
                if (limitMillis - gifImage.getDuration() - 50 >= 0) {
                    gifImage.setStart(limitMillis - gifImage.getDuration() - 50);
                } else {
                    gifImage.setStart(0);
                    gifImage.setDuration(limitMillis - 50);
                }
            }
        }

        invalidate();
    }

    public void setCurrentGif(GifImage gif) {
        // Unlike the id overload, this neither calls invalidate nor touches hashMapImage, so the
        // handles show on the next redraw.
        mGifImageCurrent = gif;
    }


    /**
     * Callbacks to the host: the selected item's pixel span while dragging, whether outer
     * scrolling may run during a touch, and which item a tap selected.
     */
    public interface GifTimeLineListener {
        void scroll(float startDraw, float endDraw);

        void enableScroll(boolean isEnable);

        void selectGifImage(GifImage gifImage);
    }
}
