package com.syneno.slideshow.dialog

import android.app.AlertDialog
import android.content.Context
import com.syneno.slideshow.R
import java.io.File

/** Asks before a saved video is deleted; onDelete runs once the file is gone. */
class DialogDeleteDetail(private val context: Context) {
    fun showDialog(path: String?, onDelete: () -> Unit) {
        AlertDialog.Builder(context)
            .setTitle(R.string.delete_title)
            .setMessage(path?.let { File(it).name })
            .setPositiveButton(R.string.delete_yes) { _, _ ->
                if (path != null && (File(path).delete() || !File(path).exists())) onDelete()
            }
            .setNegativeButton(R.string.delete_no, null)
            .show()
    }
}
