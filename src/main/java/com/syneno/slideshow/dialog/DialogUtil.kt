/*
 * Builds and shows a premium offer dialog from the dialog_iap layout, routes its two buttons to a
 * DialogIapInterface, and records the dialog in lastDialog once it is shown. A lifecycle observer
 * dismisses it when the given lifecycle reaches ON_DESTROY.
 */
package com.syneno.slideshow.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.syneno.slideshow.R
import com.syneno.slideshow.interfaces.DialogIapInterface

object DialogUtil {
    /** The offer dialog shown last. */
    var lastDialog: Dialog? = null
        private set

    /** The premium offer: "cancel" or "explore"; it goes away with the screen's lifecycle. */
    fun showDialogIap(context: Context?, lifecycle: Lifecycle, listener: DialogIapInterface): Dialog? {
        // With no context nothing is shown, null is returned and lastDialog keeps its previous
        // value.
        context ?: return null
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_iap, null)
        // The dialog is not cancellable, so Back or an outside tap does not close it; only the two
        // buttons or the lifecycle observer do.
        val dialog = AlertDialog.Builder(context).setView(view).setCancelable(false).create()
        // The transparent window background lets the layout's own background be the visible shape.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        view.findViewById<View>(R.id.btnCancelIap).setOnClickListener {
            // Each button dismisses first and then notifies the listener.
            dialog.dismiss()
            listener.cancelIap()
        }
        view.findViewById<View>(R.id.btnExploreIap).setOnClickListener {
            dialog.dismiss()
            listener.onChange()
        }
        // Dismissing on ON_DESTROY keeps the dialog from outliving the screen that owns the
        // lifecycle.
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) dialog.dismiss()
        })
        dialog.show()
        lastDialog = dialog
        return dialog
    }
}
