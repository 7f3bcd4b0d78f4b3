/*
 * Orders MyVideo objects by forwarding each comparison to YourVideoFragment.compareNewestFirst;
 * the private constructor leaves INSTANCE as the only instance.
 */
package com.syneno.slideshow.fragment.gallery;

import com.syneno.slideshow.models.MyVideo;

public final class YourVideoFragmentComparator implements java.util.Comparator<MyVideo> {
    public static final YourVideoFragmentComparator INSTANCE = new YourVideoFragmentComparator();

    private YourVideoFragmentComparator() {
    }

    @Override
    public final int compare(MyVideo video1, MyVideo video2) {
        return YourVideoFragment.compareNewestFirst(video1, video2);
    }
}
