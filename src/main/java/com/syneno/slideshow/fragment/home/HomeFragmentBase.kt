/*
 * Base class for home screens. It holds the gif transition, gif theme and music view models, which
 * are lateinit, so a subclass must assign them before reading them. It also shows the draft notice
 * once.
 */
package com.syneno.slideshow.fragment.home

import android.app.AlertDialog
import com.syneno.slideshow.R
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.fragment.MySupportFragment
import com.syneno.slideshow.viewmodel.GifThemeViewModel
import com.syneno.slideshow.viewmodel.GifTransitionViewModel
import com.syneno.slideshow.viewmodel.MusicViewModel

abstract class HomeFragmentBase : MySupportFragment() {
    lateinit var gifTransitionViewModel: GifTransitionViewModel
    lateinit var gifThemViewModel: GifThemeViewModel
    lateinit var musicViewModel: MusicViewModel

    /** After premium was bought from the editor, tells the user once that the project is kept. */
    fun checkShowDialogDraft(fragment: MySupportFragment) {
        if (!AppConst.isShowDialogDraft) return
        // The flag is cleared before the dialog is built. A second call therefore finds it false
        // and shows nothing until something sets it again.
        AppConst.isShowDialogDraft = false
        AlertDialog.Builder(fragment.requireContext())
            .setTitle(R.string.home_draft_title)
            .setMessage(R.string.home_draft_message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
