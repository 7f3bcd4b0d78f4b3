/*
 * Shows a download progress dialog that the user cannot cancel. A single shared instance keeps the
 * dialog, its view and an optional view model, so download code can later update or close the
 * dialog. showDialog inflates the layout and sets the view model to true. It also wires a close
 * button that logs an analytics event, dismisses the dialog, sets the view model to false and
 * pauses every FileDownloader task. setProgress fills the bar and the percent text and closes the
 * dialog at 100, while hideDialog and hideDialogConnect close it from outside. A showDialog call
 * must come first, because setProgress reads dialogView only once dialog has been set.
 */
package com.syneno.slideshow.dialog

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.facebook.shimmer.ShimmerFrameLayout
import com.liulishuo.filedownloader.FileDownloader
import com.syneno.slideshow.R
import com.syneno.slideshow.activity.MainActivity
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.common.gone
import com.syneno.slideshow.customView.ProgressDownloadView
import com.syneno.slideshow.viewmodel.DialogViewModel

/**
 * Each showDialog call overwrites context, dialogViewModel, dialogView and dialog, so the other
 * methods act only on the dialog built most recently.
 */
class DialogDownloadDetail {
    private var context: Context? = null
    private var dialogViewModel: DialogViewModel? = null
    private val TAG = "DialogDownloadDetail111"

    companion object {
        val instance = DialogDownloadDetail()
    }

    private lateinit var dialogView: View
    private var dialog: AlertDialog? = null
    private var currentProgress = 0

    fun showDialog(context: Context, dialogViewModel: DialogViewModel? = null) {
        Log.d(TAG, "showDialog: ")
        currentProgress = 0
        this.dialogViewModel = dialogViewModel
        // The view model is set to true before the dialog exists, and each close path in this
        // class sets it back to false.
        this.dialogViewModel?.value = true
        this.context = context
        val dialogBuilder = AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(context)
        dialogView = inflater.inflate(R.layout.dialog_download, null)
        dialogBuilder.setView(dialogView)
        // Back presses and outside taps cannot close it. Within this class only the close button,
        // hideDialog, hideDialogConnect or setProgress reaching 100 dismiss it.
        dialogBuilder.setCancelable(false)
        val dialog = dialogBuilder.create()
        this.dialog = dialog
        dialogView.findViewById<ImageView>(R.id.btn_dialog_song_close).setOnClickListener {
            // If a music item is pending, the close is logged as a downloaded online song and the
            // item is cleared so a later close cannot log it again. Otherwise it is logged as a
            // cancel with the item name.
            if (AppConst.current_music_item_download != null) {
                MainActivity.logEvent(
                    "SS_Music_OnlineSong_Downloaded",
                    AppConst.current_type_download,
                    AppConst.current_music_item_download!!
                )
                AppConst.current_music_item_download = null
            } else {
                MainActivity.logEvent(
                    "ItemDownload_Cancel_Clicked",
                    AppConst.current_type_download,
                    AppConst.current_name_item_download
                )
            }
            // The dialog and view model of this call, not the fields, which a later call replaces.
            dialog.dismiss()
            dialogViewModel?.value = false
            // pauseAll pauses every FileDownloader task, not just the one this dialog shows.
            FileDownloader.getImpl().pauseAll()
        }
        dialog.show()

        // AlertDialog installs its content only in show(), so these lookups must follow it. The
        // safe calls skip a view the layout lacks.
        if (AppConst.isPREMIUM) {
            dialog.findViewById<ShimmerFrameLayout>(R.id.shimmer_ad)?.gone()
            dialog.findViewById<TextView>(R.id.txt_loading_ad)?.gone()
        }
        // A transparent window lets the inflated layout draw its own background instead of the
        // default dialog frame.
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
    }

    /**
     * Behaves like the other overload, but the close button also reports false through showDialog
     * before dismissing. This method never passes true to it.
     */
    fun showDialog(
        context: Context,
        dialogViewModel: DialogViewModel? = null,
        showDialog: ((Boolean) -> Unit)
    ) {
        Log.d(TAG, "showDialog: ")
        currentProgress = 0
        this.dialogViewModel = dialogViewModel
        this.dialogViewModel?.value = true
        this.context = context
        val dialogBuilder = AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(context)
        dialogView = inflater.inflate(R.layout.dialog_download, null)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(false)
        val dialog = dialogBuilder.create()
        this.dialog = dialog
        dialogView.findViewById<ImageView>(R.id.btn_dialog_song_close).setOnClickListener {
            if (AppConst.current_music_item_download != null) {
                MainActivity.logEvent(
                    "SS_Music_OnlineSong_Downloaded",
                    AppConst.current_type_download,
                    AppConst.current_music_item_download!!
                )
                AppConst.current_music_item_download = null
            } else {
                MainActivity.logEvent(
                    "ItemDownload_Cancel_Clicked",
                    AppConst.current_type_download,
                    AppConst.current_name_item_download
                )
            }
            showDialog.invoke(false)
            dialog.dismiss()
            dialogViewModel?.value = false
            FileDownloader.getImpl().pauseAll()
        }
        dialog.show()
        if (AppConst.isPREMIUM) {
            dialog.findViewById<ShimmerFrameLayout>(R.id.shimmer_ad)?.gone()
            dialog.findViewById<TextView>(R.id.txt_loading_ad)?.gone()
        }
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
    }

    /**
     * Nothing checks isShowing here, so once any dialog has been built each call sets the view
     * model to false and pauses all downloads again.
     */
    fun hideDialog() {
        dialog?.let {
            it.dismiss()
            dialogViewModel?.value = false
            FileDownloader.getImpl().pauseAll()
        }
    }

    /**
     * Used when the connection is lost. It acts only while the dialog is showing and shows the
     * please_connect toast, but it leaves downloads running.
     */
    fun hideDialogConnect() {
        dialog?.let {
            if (it.isShowing) {
                it.dismiss()
                dialogViewModel?.value = false
                context?.let {
                    Toast.makeText(it, R.string.please_connect, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Percent text comes from a truncated value: 57.9 shows "57%".
     */
    @SuppressLint("SetTextI18n")
    fun setProgress(progress: Float) {
        dialog?.let {
            dialogView.findViewById<ProgressDownloadView>(R.id.progressDownloadView)
                .setProgress(progress)
            dialogView.findViewById<TextView>(R.id.tv_progress_download).text =
                "${progress.toInt()}%"
            // The dialog closes only when the truncated value is exactly 100. For example, 99.9
            // becomes 99 and stays open, 100.6 closes, and 101 would not close. Downloads are not
            // paused on this path.
            if (progress.toInt() == 100) {
                dialog?.dismiss()
                dialogViewModel?.value = false
            }
        }
    }
}
