// Stand-in for com.smarteist.autoimageslider.SliderView: a ViewPager that pages through a SliderViewAdapter.
package com.smarteist.autoimageslider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * This extends ViewPager and never turns pages by itself, whereas the library's SliderView is a
 * FrameLayout wrapping its own pager and can auto-cycle.
 */
public class SliderView extends ViewPager {
    public SliderView(Context context) {
        super(context);
    }

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setSliderAdapter(SliderViewAdapter adapter) {
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return adapter.getCount();
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                SliderViewAdapter.ViewHolder holder = adapter.onCreateViewHolder(container);
                adapter.onBindViewHolder(holder, position);
                container.addView(holder.itemView);
                return holder.itemView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }
        });
    }
}
