/*
 * Runs the gift-box flow in an AlertDialog. showDialogLoadingInterReward shows the loading layout
 * and starts a rewarded-ad load, and either callback marks the ad step as done. The theme and
 * transition lists can arrive before or after that, through main-thread posts. Each of these
 * events calls tryPick, which shows a pick once the ad step is over, the dialog is showing and a
 * list has items. The pick is stored as the Use button's tag, and Use and Later dismiss the dialog
 * and report to the listener.
 */
package com.syneno.slideshow.dialog

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.bumptech.glide.Glide
import com.syneno.slideshow.R
import com.syneno.slideshow.common.gone
import com.syneno.slideshow.common.show
import com.syneno.slideshow.enumm.TYPE_ITEM_UNLOCK
import com.syneno.slideshow.imagetovideo.Transition
import com.syneno.slideshow.models.GifTheme
import com.syneno.slideshow.models.GifTransition
import com.syneno.slideshow.models.ItemRewardModel
import com.syneno.slideshow.utils.RewardUlti
import kotlin.random.Random

/**
 * The gift box: a loading view while a rewarded ad runs (or fails to fill), then a random theme
 * or transition from the loaded lists and a congratulation with "Use now" and "Later".
 */
class DialogRandomThemeDetail(private val context: Context?, private val activity: FragmentActivity?) {
    /**
     * Both pools are changed only inside main.post, so they are read and written on the main
     * thread.
     */
    private val listTheme = ArrayList<GifTheme>()
    private val listTransition = ArrayList<GifTransition>()
    private var listener: RandomTransitionTheme? = null
    private var dialog: AlertDialog? = null
    private var view: View? = null
    /**
     * Reset on each showing, so a new dialog waits for its own ad.
     */
    private var isAdDone = false
    private val main = Handler(Looper.getMainLooper())

    /**
     * Same as addListTransition.
     */
    fun addListMate(list: List<GifTransition>) {
        addListTransition(list)
    }

    fun addListTransition(list: List<GifTransition>) {
        main.post {
            // The "none" and random placeholder types are left out, so a pick is always a concrete
            // transition.
            listTransition.addAll(list.filter { it.type != Transition.NONE && it.type != Transition.RANDOM_JSON && it.type != Transition.RANDOM_DRAW })
            tryPick()
        }
    }

    fun addListTheme(list: List<GifTheme>) {
        main.post {
            // The "none" theme is left out of the pool.
            listTheme.addAll(list.filter { it.id != "none" })
            tryPick()
        }
    }

    fun setListener(listener: RandomTransitionTheme) {
        this.listener = listener
    }

    fun showDialogLoadingInterReward(lifecycle: Lifecycle) {
        val context = context ?: return
        isAdDone = false
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_random_theme, null)
        this.view = view
        // Not cancelable: back and outside taps do not close it, only the buttons do.
        val dialog = AlertDialog.Builder(context).setView(view).setCancelable(false).create()
        this.dialog = dialog
        view.findViewById<View>(R.id.btn_random_close).setOnClickListener { dialog.dismiss() }
        view.findViewById<View>(R.id.btn_random_use).setOnClickListener {
            dialog.dismiss()
            // conratulation(true) comes before use, and use runs only if tryPick has tagged a pick
            // on the button.
            listener?.conratulation(true)
            (it.tag as? ItemRewardModel)?.let { item -> listener?.use(item) }
        }
        view.findViewById<View>(R.id.btn_random_later).setOnClickListener {
            dialog.dismiss()
            listener?.conratulation(false)
        }
        // Shown before the ad load starts, so tryPick's isShowing check can pass when the callback
        // arrives.
        dialog.show()
        // With no ad filled the gift is still given.
        RewardUlti().loadAdReward(context, activity, object : RewardUlti.RewardCallback {
            override fun errorded(error: String) {
                adDone()
            }

            override fun rewarded() {
                adDone()
            }
        }, lifecycle)
    }

    private fun adDone() {
        // The ad callbacks are posted to the main thread so the state stays on that thread.
        main.post {
            isAdDone = true
            tryPick()
        }
    }

    /** Picks once the ad step is over and a list has items; until then the loading view stays. */
    private fun tryPick() {
        val view = view ?: return
        // Returns while the ad is pending, after the dialog is closed, or once a result is
        // showing, so a late list can never replace a pick on screen.
        if (!isAdDone || dialog?.isShowing != true || view.findViewById<View>(R.id.layout_random_result).visibility == View.VISIBLE) return
        // With both lists filled, a theme or a transition is chosen 50/50. Only themes gives a
        // theme, only transitions gives a transition, and neither returns with the loading view
        // still showing.
        val pickTheme = listTheme.isNotEmpty() && (listTransition.isEmpty() || Random.nextBoolean())
        val item = when {
            pickTheme -> listTheme.random().let { ItemRewardModel(TYPE_ITEM_UNLOCK.THEME, it.name, gifTheme = it) }
            listTransition.isNotEmpty() -> listTransition.random().let { ItemRewardModel(TYPE_ITEM_UNLOCK.TRANSITION, it.displayName, gifTransition = it) }
            else -> return
        }
        view.findViewById<View>(R.id.layout_random_loading).gone()
        view.findViewById<View>(R.id.layout_random_result).show()
        view.findViewById<TextView>(R.id.txt_random_name).text = item.name
        // The pick is tagged on the Use button, so its click uses the item on screen.
        view.findViewById<View>(R.id.btn_random_use).tag = item
        // Uses the theme image or the transition preview; if neither exists, no image is loaded.
        val preview = item.gifTheme?.image ?: item.gifTransition?.preview
        if (preview != null) Glide.with(view).load(preview).into(view.findViewById<ImageView>(R.id.img_random_preview))
        // doneCheck gets the pick's name after the result is shown.
        listener?.doneCheck(item.name)
    }

    interface RandomTransitionTheme {
        fun use(item: ItemRewardModel)
        fun conratulation(isBtnUse: Boolean)
        fun doneCheck(nameItem: String)
    }
}
