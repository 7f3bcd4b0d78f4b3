/*
 * Shows the template gallery: a ViewPager2 of category pages with a matching tab row, an optional
 * ad block and a back button. The category list comes from an activity-scoped TemplateViewModel,
 * which must be obtained in onCreate before onEnterAnimationEnd calls getCategoryTemplate and
 * initEvent from the companion extension file. An EventBusData posted on the default EventBus
 * opens TemplateDetailFragment for its model and position. onDestroy clears the shared
 * AppConst.event and drops the EventBus registration.
 */
package com.syneno.slideshow.template

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.adconfigonline.AdHolderOnline
import com.syneno.slideshow.R
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.common.show
import com.syneno.slideshow.fragment.BaseFragment
import com.syneno.slideshow.fragment.home.HomeFragmentManage
import com.syneno.slideshow.java.PhotorTool
import com.syneno.slideshow.models.template.CategoryTemplate
import com.syneno.slideshow.models.template.TemplateNewModel
import com.syneno.slideshow.template.detail.TemplateDetailFragment
import com.syneno.slideshow.template.pager.EventBusData
import com.syneno.slideshow.viewmodel.TemplateViewModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class AllTemplateFragment : BaseFragment() {
    /**
     * Scoped to the host activity, so other fragments of the same activity get this same instance
     * and its data.
     */
    lateinit var templateViewModel: TemplateViewModel

    /**
     * Filled in getCategoryTemplate; tab titles and page-change callbacks read it by page
     * position.
     */
    val categoryTemplate: MutableList<CategoryTemplate> = mutableListOf()

    val listTemplate: MutableList<TemplateNewModel> = mutableListOf()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast fails if the fragment is not attached to a FragmentActivity, and lateinit means
        // any use before this line throws.
        templateViewModel = ViewModelProvider(activity as FragmentActivity).get(TemplateViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.all_template_fragment2, container, false)
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        // Screen logging and data loading wait until the enter animation has finished.
        setCurrentScreen(firebase = "VideoTemp_view")
        vlogger(show = "VideoTemp_Show")

        // getCategoryTemplate reads templateViewModel, so it depends on onCreate having run first.
        getCategoryTemplate()
        initEvent()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Paired with the unregister in onDestroy; without this registration onMessageEvent never
        // receives EventBusData.
        EventBus.getDefault().register(this)

        // Premium users never see the ad container; other users get ads only when a network
        // connection is present at view creation, otherwise the layout is left as inflated.
        if (AppConst.isPREMIUM) {
            requireView().findViewById<LinearLayout>(R.id.layoutAds).visibility = View.GONE
        } else {
            if (PhotorTool.haveNetworkConnection(requireContext())) {
                showAds()
            }
        }

    }

    override fun onBackPressedSupport(): Boolean {
        // When AppConst.isPopToHome is set, back opens the home fragment and returns true to
        // consume the press instead of the default back handling.
        if (AppConst.isPopToHome) {
            start(HomeFragmentManage.homeFragment)
            return true
        }
        return super.onBackPressedSupport()
    }

    private fun addData(view: View) {
        listTemplate.add(TemplateNewModel())
        listTemplate.add(TemplateNewModel())
        listTemplate.add(TemplateNewModel())
        listTemplate.add(TemplateNewModel())
        listTemplate.add(TemplateNewModel())

        categoryTemplate.add(CategoryTemplate(name = "Indoor", models = listTemplate))
        categoryTemplate.add(CategoryTemplate(name = "Love", models = listTemplate))
        categoryTemplate.add(CategoryTemplate(name = "Outdoor", models = listTemplate))
        categoryTemplate.add(CategoryTemplate(name = "Adventure", models = listTemplate))
        categoryTemplate.add(CategoryTemplate(name = "Wedding", models = listTemplate))

        initTabsWithViewPager(view)
    }

    private fun showAds() {
        // Both lookups use view?. so nothing is shown if the fragment's view is gone, and the ad
        // layout may then be passed as null.
        view?.findViewById<FrameLayout>(R.id.frame_ad_new)?.show()
        val adHolder = AdHolderOnline(activity)
        // All four callbacks are empty, so an ad closing, failing or showing changes nothing on
        // this screen.
        adHolder.showAdsTotalOffline(
            "all_template",
            view?.findViewById(R.id.layoutAds),
            "",
            object : AdHolderOnline.AdHolderCallback {
                override fun onAdClose(adType: String) {
                }

                override fun onAdFailToLoad(messageError: String) {
                }

                override fun onAdOff() {
                }

                override fun onAdShow(network: String, adtype: String) {
                }
            }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the category preselection read by getCategoryTemplate, so a later instance does
        // not jump to that tab unless the event is set again.
        AppConst.event = ""
        EventBus.getDefault().unregister(this)
    }

    /**
     * With the default thread mode, this handler runs on whichever thread posted the event.
     */
    @Subscribe
    fun onMessageEvent(eventBusData: EventBusData) {
        start(TemplateDetailFragment.newInstance(eventBusData.model, eventBusData.postion))
    }
}
