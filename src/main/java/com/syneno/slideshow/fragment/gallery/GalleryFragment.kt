/*
 * Hosts the saved-video list as a child fragment in layout_gallery_content. Both the back button
 * and system Back go through popOrGoHome.
 */
package com.syneno.slideshow.fragment.gallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.syneno.slideshow.R
import com.syneno.slideshow.fragment.MySupportFragment
import com.syneno.slideshow.fragment.home.popOrGoHome

/** The saved-videos screen; the list itself is YourVideoFragment. */
class GalleryFragment : MySupportFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gallery, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.btn_back).setOnClickListener { onBackPressedSupport() }
        // After recreation the child manager restores the existing YourVideoFragment, so a new one
        // is added only when the container is empty; otherwise two lists would stack.
        if (childFragmentManager.findFragmentById(R.id.layout_gallery_content) == null) {
            childFragmentManager.beginTransaction().add(R.id.layout_gallery_content, YourVideoFragment()).commit()
        }
    }

    override fun onBackPressedSupport(): Boolean {
        // Back is always consumed here, so it never falls through to default handling.
        popOrGoHome()
        return true
    }
}
