/*
 * Shows a detail dialog for one Music item that the user cannot cancel. It lists name, artist and
 * duration, and adds a license line whose prefix is drawn in the dosis_bold font. A report action
 * passes a fixed recipient, a subject holding the song name and a fixed body to
 * PhotorTool.sendEmailMoree. Showing, reporting and closing each log their own analytics event. No
 * dialog is kept in a field, so each call builds its own dialog, and only that dialog's close
 * button dismisses it.
 */
package com.syneno.slideshow.dialog

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.syneno.slideshow.R
import com.syneno.slideshow.activity.MainActivity
import com.syneno.slideshow.customView.CustomTypefaceSpan
import com.syneno.slideshow.java.PhotorTool
import com.syneno.slideshow.models.music.Music
import com.syneno.slideshow.utils.setPreventDoubleClickScaleView

class DialogMusicDetail(var context: Context) {
    /**
     * The font is resolved once per instance from context, so every dialog this object shows
     * reuses the same typeface.
     */
    private val myTypeface = Typeface.create(
        ResourcesCompat.getFont(
            context, R.font.dosis_bold
        ), Typeface.NORMAL
    )

    fun showDialog(music: Music) {
        MainActivity.logEvent("Di_Report_Show")
        val dialogBuilder = AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(context)
        val dialogView = inflater.inflate(R.layout.dialog_song_detail, null)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(false)
        val dialog = dialogBuilder.create()
        // Report song
        dialogView.findViewById<LinearLayout>(R.id.viewReportSong).setPreventDoubleClickScaleView {
            MainActivity.logEvent("Di_Report_Tap")

            PhotorTool.sendEmailMoree(
                context,
                arrayOf("feedback@mail.example"),
                "Pixshow Feedback_Report song [" + music.name + "]",
                "This song has a copyright policy issue"
            )
        }
        dialogView.findViewById<TextView>(
            R.id.tv_detail_song_name
        ).text = music.name
        dialogView.findViewById<TextView>(
            R.id.tv_detail_song_singer
        ).text = music.artist
        dialogView.findViewById<TextView>(
            R.id.tv_detail_song_time
        ).text = music.duration

        val licencePrefix: String = context.getString(R.string.license)
        // Example: with a prefix of "License:" and a license of "CC BY", the text is "License: CC
        // BY". The span covers indices 0 to 8, so only the prefix is bold, not the space or the
        // license.
        val s = SpannableString("$licencePrefix ${music.license}")
        val typefaceSpan = CustomTypefaceSpan("", myTypeface)
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the prefix outside the
        // bold span.
        s.setSpan(typefaceSpan, 0, licencePrefix.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        dialogView.findViewById<TextView>(R.id.tv_dialog_song_license).text = s
        dialogView.findViewById<ImageView>(R.id.btn_dialog_song_close).setOnClickListener {
            MainActivity.logEvent("Di_Report_Cancel_Tap")
            dialog.dismiss()
        }
        dialog.show()
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
    }
}
