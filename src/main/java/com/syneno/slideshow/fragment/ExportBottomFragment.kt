/*
 * A bottom sheet offering a 720 or 1080 export. Tapping a quality stores the value in Hawk under
 * KEY_QUALITY, dismisses the sheet and then passes the same number to the listener given to
 * setListener. Cancel only dismisses and stores nothing.
 */
package com.syneno.slideshow.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.orhanobut.hawk.Hawk
import com.syneno.slideshow.R

/** Export sheet: the chosen quality (stored as KEY_QUALITY, which the render screens show) goes to the listener. */
class ExportBottomFragment : BottomSheetDialogFragment() {
    interface ExportInterface {
        fun onExport(value: Int)
    }

    /**
     * Optional: without setListener, a pick is still stored but no code is notified.
     */
    private var listener: ExportInterface? = null

    fun setListener(listener: ExportInterface) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_export, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.btnExport720).setOnClickListener { export(720) }
        view.findViewById<View>(R.id.btnExport1080).setOnClickListener { export(1080) }
        view.findViewById<View>(R.id.btnExportCancel).setOnClickListener { dismiss() }
    }

    private fun export(quality: Int) {
        // The value is stored before the listener runs, so code reached from onExport already
        // reads the new value.
        Hawk.put("KEY_QUALITY", quality)
        dismiss()
        listener?.onExport(quality)
    }
}
