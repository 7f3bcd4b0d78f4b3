/*
 * Behaves exactly like YourVideoFragmentComparator: each compare call passes both videos to
 * YourVideoFragment.compareNewestFirst, and the private constructor leaves INSTANCE as the only
 * instance.
 */
package com.syneno.slideshow.fragment.gallery;

import com.syneno.slideshow.models.MyVideo;

public final class YourVideoFragmentGetVideoComparator implements java.util.Comparator<com.syneno.slideshow.models.MyVideo> {
    public static final YourVideoFragmentGetVideoComparator INSTANCE = new YourVideoFragmentGetVideoComparator();

    private YourVideoFragmentGetVideoComparator() {
    }

    @Override
    public final int compare(MyVideo video1, MyVideo video2) {
        return YourVideoFragment.compareNewestFirst(video1, video2);
    }
}
