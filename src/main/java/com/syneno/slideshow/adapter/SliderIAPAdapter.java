/*
 * Shows a fixed set of slides, each a single TextView filling the slide, whose text and background
 * come from the same position in two parallel arrays.
 */
package com.syneno.slideshow.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.smarteist.autoimageslider.SliderViewAdapter;
import com.syneno.slideshow.R;

/** The slides that advertise what premium unlocks: one line of text on a coloured card each. */
public class SliderIAPAdapter extends SliderViewAdapter<SliderIAPAdapter.SlideHolder> {
    /**
     * TEXTS and COLORS must keep the same length: getCount uses TEXTS, and onBindViewHolder
     * indexes COLORS with the same position.
     */
    private static final int[] TEXTS = {R.string.iap_slide_no_ads, R.string.iap_slide_no_watermark,
            R.string.iap_slide_all_themes, R.string.iap_slide_all_templates};
    private static final int[] COLORS = {0xFF6A3DE8, 0xFFE8563D, 0xFF2E9E6A, 0xFF2D7FD3};
    private final Context context;

    public SliderIAPAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return TEXTS.length;
    }

    @Override
    public SlideHolder onCreateViewHolder(ViewGroup parent) {
        TextView text = new TextView(context);
        text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        text.setGravity(Gravity.CENTER);
        text.setTextColor(0xFFFFFFFF);
        // setTextSize with one argument takes scaled pixels, so 22 follows the user's font size.
        text.setTextSize(22);
        return new SlideHolder(text);
    }

    @Override
    public void onBindViewHolder(SlideHolder holder, int position) {
        holder.text.setText(TEXTS[position]);
        holder.text.setBackgroundColor(COLORS[position]);
    }

    /**
     * The holder keeps the slide's TextView, which is its whole item view, so binding needs no
     * view lookup.
     */
    static class SlideHolder extends SliderViewAdapter.ViewHolder {
        final TextView text;

        SlideHolder(TextView itemView) {
            super(itemView);
            text = itemView;
        }
    }
}
