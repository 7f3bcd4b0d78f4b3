/*
 * Shows an error dialog the user cannot cancel, with an image loaded by Glide and two buttons that
 * both just close it. The last dialog built is kept so hideDialog can close it from outside.
 */
package com.syneno.slideshow.dialog

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.syneno.slideshow.R

class DialogErrorLoop(var context: Context) {
    private lateinit var dialogView: View
    private var dialog: AlertDialog? = null

    /**
     * Each call builds a new dialog and replaces the field, so hideDialog reaches only the latest
     * one.
     */
    fun showDialog() {
        val dialogBuilder = AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(context)
        dialogView = inflater.inflate(R.layout.dialog_error_loop, null)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(false)
        val dialog = dialogBuilder.create()
        this.dialog = dialog

        // Both buttons close the dialog of this call, not the field, which a later call replaces.
        dialogView.findViewById<ImageView>(R.id.btn_dialog_no_rewarded_close).setOnClickListener {
            dialog.dismiss()
        }

        dialogView.findViewById<TextView>(R.id.btn_dialog_no_rewarded_try).setOnClickListener {
            dialog.dismiss()
        }
        // Glide loads the drawable into img_ads, tied to the lifetime of context.
        Glide.with(context)
            .load(R.drawable.image_erro_1)
            .into(dialogView.findViewById<ImageView>(R.id.img_ads))
        dialog.show()
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
    }

    /**
     * If showDialog has never run, dialog is null and this does nothing.
     */
    fun hideDialog() {
        dialog?.let { dialog?.dismiss() }
    }
}
