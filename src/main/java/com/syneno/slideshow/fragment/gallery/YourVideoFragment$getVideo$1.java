package com.syneno.slideshow.fragment.gallery;

import com.syneno.slideshow.models.MyVideo;

/** The order getVideo() lists the saved videos in: newest first. */
final class YourVideoFragment$getVideo$1 {
    private YourVideoFragment$getVideo$1() {
    }

    static int _lambda$ZtMVtamppI8i6pKIXDwgr1c86x8(MyVideo video1, MyVideo video2) {
        return Long.compare(video2.getDate(), video1.getDate());
    }
}
