/*
 * A bottom sheet with one button: a tap dismisses the sheet and then runs the onChange callback
 * given to the constructor. The callback defaults to doing nothing.
 */
package com.syneno.slideshow.fragment.template

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.syneno.slideshow.R

/** Offers to change the tapped photo. */
class ChangeImageBottomFragment(private val onChange: () -> Unit = {}) : BottomSheetDialogFragment() {
    // The view is inflated without attaching it, and the sheet dialog places it.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_change_image, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.btnChangeImage).setOnClickListener {
            dismiss()
            onChange()
        }
    }
}
