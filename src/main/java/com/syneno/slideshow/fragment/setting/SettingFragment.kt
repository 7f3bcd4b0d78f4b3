/*
 * Builds the settings screen: it inflates the layout, then wires taps for premium, feedback,
 * rating, store update, privacy, terms and back. On creation it reads the shared AppConst.event
 * string to decide whether to open an update dialog or a non-cancelable policy dialog. Back
 * navigation checks the same value: if it marks one of those entry points, or AppConst.isPopToHome
 * is set, back clears the event and starts the home fragment instead of popping. The premium
 * banner image is picked from a remote-config enum, and the banner is hidden for premium users.
 */
package com.syneno.slideshow.fragment.setting

import android.app.AlertDialog
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.syneno.slideshow.R
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.common.gone
import com.syneno.slideshow.enumm.RemoteConfigEnum
import com.syneno.slideshow.fragment.MySupportFragment
import com.syneno.slideshow.fragment.home.HomeFragmentManage
import com.syneno.slideshow.fragment.premium.PremiumFragment
import com.syneno.slideshow.fragment.premium.PremiumFragmentManage
import com.syneno.slideshow.fragment.premium.PremiumFragmentRemote
import com.syneno.slideshow.fragment.premium.PremiumFragmentRemote2
import com.syneno.slideshow.imagetovideo.SharePreferencesUtils
import com.syneno.slideshow.java.PhotorTool
import com.syneno.slideshow.viewmodel.GifThemeViewModel
import com.test.dialognew.DialogLib
import com.test.dialognew.FeedbackCallback
import com.uannia.dialoglib.MyDialog

class SettingFragment : MySupportFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_setting, container, false)
    }

    /**
     * initView and initAction look up children through this.view, which is already set when
     * onViewCreated runs, so they must be called from here and not from onCreateView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initAction()
        initGifDialog()
        // The ViewModel is scoped to the hosting activity, so other fragments in that activity
        // share its instance; this call only starts loading GIF categories, and nothing here reads
        // the result.
        ViewModelProvider(
            activity as FragmentActivity
        ).get(GifThemeViewModel::class.java).getDataGifCategory()
        // Only these two event strings open a dialog; the event stays set until back is pressed,
        // so recreating the view shows the dialog again.
        if (AppConst.event == "Setting_dialogcheckupdate") {
            showDialogUpdate()
        } else if (AppConst.event == "Policy_Update") {
            showDialogPolicyUpdate()
        }
        vlogger("Setting_Show")
        setCurrentScreen("Setting_View")
        // Any enum value other than TYPE_0 to TYPE_2 loads nothing and leaves whatever image the
        // layout defines.
        when (AppConst.REMOTE_BANNER_IAP_SETTING) {
            RemoteConfigEnum.TYPE_0 -> {
                Glide.with(view)
                    .load(R.drawable.banner_setting_black_1)
                    .into(this.view?.findViewById<ImageView>(R.id.layout_setting_premium)!!)
            }
            RemoteConfigEnum.TYPE_1 -> {
                Glide.with(view)
                    .load(R.drawable.iap_setting_christmas_up)
                    .into(this.view?.findViewById<ImageView>(R.id.layout_setting_premium)!!)
            }
            RemoteConfigEnum.TYPE_2 -> {
                Glide.with(view)
                    .load(R.drawable.iap_setting_new_year_up)
                    .into(this.view?.findViewById<ImageView>(R.id.layout_setting_premium)!!)
            }
            else -> {}
        }
    }

    /**
     * Always returns true, so the back press counts as handled on either branch.
     */
    override fun onBackPressedSupport(): Boolean {
        vlogger("Setting_Back_Tap")
        if (AppConst.event == "Setting_dialogcheckupdate" || AppConst.event == "Policy_Update" || AppConst.isPopToHome) {
            // Clearing the event here keeps the update or policy dialog from reopening on the next
            // visit to settings.
            AppConst.event = ""
            start(HomeFragmentManage.homeFragment)
        } else
            pop()
        return true
    }

    /**
     * The dialog can be cancelled; the try button dismisses it first and then opens the store
     * listing.
     */
    private fun showDialogUpdate() {
        val context = context
        val builder = AlertDialog.Builder(context)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_update, null)
        builder.setView(view)
        builder.setCancelable(true)

        val dialog = builder.create()
        view.findViewById<ImageView>(R.id.btn_dialog_no_rewarded_close).setOnClickListener {
            dialog.dismiss()
        }
        view.findViewById<TextView>(R.id.btn_dialog_no_rewarded_try).setOnClickListener {
            dialog.dismiss()
            clickUpdate()
        }
        Glide.with(context!!)
            .load(R.drawable.banner_update)
            .into(view.findViewById<ImageView>(R.id.img_ads))

        dialog.show()
        // The window exists once the dialog is created, and making its background transparent lets
        // the inflated layout draw its own edges.
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
    }

    private fun showDialogPolicyUpdate() {
        val context = context
        val builder = AlertDialog.Builder(context)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_policy_update, null)
        builder.setView(view)
        // Not cancelable, so back or an outside tap cannot close it; only one of the two buttons
        // can.
        builder.setCancelable(false)

        val dialog = builder.create()
        view.findViewById<TextView>(R.id.btnPrivacyPolicy).setOnClickListener {
            clickPolicy()
            dialog.dismiss()
        }
        view.findViewById<TextView>(R.id.btnOk).setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    private fun initView() {
        getVersionName()
        // Premium users never see the banner, so its click handlers set in initAction cannot fire
        // for them.
        if (AppConst.isPREMIUM) {
            view?.findViewById<ImageView>(R.id.layout_setting_premium)?.gone()
        }
    }

    private fun initAction() {
        // Each lookup uses !!, so a layout missing any of these ids throws when the view is
        // created.
        view?.findViewById<ImageView>(R.id.layout_setting_premium)!!.setOnClickListener {
            AppConst.typeEvent = "IAP_Setting"
            vlogger("Setting_IAP_Tap")
            when (AppConst.REMOTE_CONFIG_TYPE_IAP) {
                RemoteConfigEnum.TYPE_0 -> {
                    start(PremiumFragment())
                }
                RemoteConfigEnum.TYPE_1 -> {
                    start(PremiumFragmentRemote())
                }
                RemoteConfigEnum.TYPE_2 -> {
                    start(PremiumFragmentRemote2())
                }
                else -> {}
            }
        }

        view?.findViewById<ConstraintLayout>(R.id.layout_setting_feedback)!!.setOnClickListener {
            vlogger("Setting_Feedback_Tap")
            clickFeedback()
        }
        view?.findViewById<ConstraintLayout>(R.id.layout_setting_rate)!!.setOnClickListener {
            clickRate()
        }
        view?.findViewById<ConstraintLayout>(R.id.layout_setting_check_version)!!
            .setOnClickListener {
                vlogger("Setting_NewVersion_Tap")
                clickUpdate()
            }
        view?.findViewById<ConstraintLayout>(R.id.layout_setting_privacy)!!.setOnClickListener {
            vlogger("Setting_Policy_Tap")
            clickPolicy()
        }
        view?.findViewById<ConstraintLayout>(R.id.layout_setting_term)!!.setOnClickListener {
            vlogger("Setting_Terms_Tap")
            // If the fragment is detached, context is null and the tap does nothing.
            PhotorTool.openBrowser(context ?: return@setOnClickListener, "https://policies.example/terms")
        }
        view?.findViewById<ImageView>(R.id.btn_back)!!.setOnClickListener {
            // The on-screen back button uses the same event-aware logic as the system back press.
            onBackPressedSupport()
        }
        // Replaces the premium listener set above
        view?.findViewById<ImageView>(R.id.layout_setting_premium)!!.setOnClickListener {
            vlogger("Setting_IAP_Tap")
            AppConst.typeEvent = "IAP_Setting"
            start(PremiumFragmentManage.premiumFragment)
        }
    }

    /**
     * Reads versionName for this app's own package; if the lookup throws NameNotFoundException,
     * the stack trace is printed and the version text keeps its layout value.
     */
    private fun getVersionName() {
        try {
            val pInfo: PackageInfo =
                context!!.packageManager.getPackageInfo(context!!.packageName, 0)
            val version = pInfo.versionName
            view?.findViewById<TextView>(R.id.tv_setting_current_version)!!.text = version
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    private fun clickFeedback() {
        DialogLib.getInstance().showDialogFeedBack(context!!, object : FeedbackCallback {
            override fun onFeedback(position: Int) {
                // The same "feedback" flag that SaveFragment reads. It is set whenever any rating
                // is chosen, but not on cancel.
                SharePreferencesUtils.getInstance(context).putBoolean("feedback", true)
                // The chosen rating position is logged as a string, so position 4 is sent as "4".
                vlogger("Setting_Di_Feedback_Param", "Feedback_Number", "" + position)
            }

            override fun onCancel() {
                vlogger("Setting_Di_Feedback_Cancel")
            }
        })
    }

    private fun clickUpdate() {
        // Opens the store page for this app's own package name.
        PhotorTool.openMarket(context!!, context?.packageName)
    }

    private fun clickRate() {
        // The trailing lambda is empty, so nothing runs here after the rate dialog finishes.
        MyDialog.getInstance()
            .showRateDialog(
                false, context, R.drawable.ic_trangtri, R.drawable.ic_trangtri2,
                R.drawable.ic_star_on, R.drawable.ic_star_off, 0, 0, context!!.packageName, resources.getString(R.string.app_name)
            ) { }
    }

    private fun clickPolicy() {
        // Returns without opening anything when the fragment has no context.
        PhotorTool.openBrowser(context ?: return, "https://policies.example/privacy")
    }

    private fun initGifDialog() {
        //no-op
    }
}
