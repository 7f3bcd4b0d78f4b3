/*
 * Extension functions that wire AllTemplateFragment's view: the back button, per-tab font styling
 * and the category pager. getCategoryTemplate is the main path: it asks the ViewModel for
 * categories, copies them into the fragment's categoryTemplate and picks a tab from
 * AppConst.event. It then installs the pager adapter, tab styling, tab titles and a screen-logging
 * callback, in that order. View lookups go through the fragment's current view, so that work is
 * skipped once the view no longer exists.
 */
package com.syneno.slideshow.template

import android.graphics.Typeface
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.content.res.ResourcesCompat
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.syneno.slideshow.R
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.common.gone
import com.syneno.slideshow.models.template.CategoryTemplate
import com.syneno.slideshow.template.pager.TemplateViewPage
import com.syneno.slideshow.utils.ViewUtils

fun AllTemplateFragment.initEvent() {
    view?.findViewById<ImageView>(R.id.btnBack)?.setOnClickListener {
        // Clicks rejected by canTouch5000 are ignored; accepted clicks go to the activity's back
        // handling.
        if(!canTouch5000()) return@setOnClickListener
        activity?.onBackPressed()
    }
}


fun AllTemplateFragment.initTabsWithViewPager(view: View) {
    var font: Typeface? = null
    var fontSelect: Typeface? = null
    // If either font fails to load, the exception is swallowed and the null check below turns tab
    // styling off while the pager keeps working.
    try {
        fontSelect = ResourcesCompat.getFont(requireContext(), R.font.dosis_bold)
        font = ResourcesCompat.getFont(requireContext(), R.font.dosis)
    } catch (e: Exception) {
    }
    requireView().findViewById<ViewPager2>(R.id.viewPagerTemplate)
        .registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Each page change restyles the tab row through ViewUtils.setFont, passing the
                // selected position, the bold and regular fonts and the sizes 17 and 15.
                if (fontSelect != null && font != null)
                    ViewUtils.setFont(
                        this@initTabsWithViewPager.view?.findViewById<TabLayout>(R.id.tabLayoutTemplate)!!,
                        position,
                        fontSelect,
                        font,
                        17f,
                        15f
                    )
                // Indexes categoryTemplate by page position, so the list must match the pages the
                // adapter shows.
                Log.d("dsk4", "onPageSelected: ${categoryTemplate[position].name}")
            }
        })


}
fun AllTemplateFragment.getCategoryTemplate() {
    // The lambda receives the loaded category list and may run after the view is gone, hence the
    // null-safe view lookups below.
    templateViewModel.getCategoryTemplate {
        view?.findViewById<ProgressBar>(R.id.progressAllTemplate)?.gone()
        // Clear then addAll replaces the contents while keeping the same list object that the
        // fragment holds.
        categoryTemplate.clear()
        categoryTemplate.addAll(it)

        var indexSelect = -1
        // A blank event leaves indexSelect at -1, so the pager stays on its first page.
        if (!AppConst.event.isBlank()) {
            // Maps each known event key to a category name; an unknown key yields an empty name,
            // which selects a tab only if some category has an empty name.
            val type = when (AppConst.event) {
                "Template_New" -> {
                    "New"
                }
                "Template_valentine" -> {
                    "Valentine"
                }
                "Template_beat" -> {
                    "Beat"
                }
                "Template_Trendy" -> {
                    "Trendy"
                }
                "Template_Special Event" -> {
                    "Special Event"
                }
                "Template_lyrics" -> {
                    "Lyrics"
                }
                "Template_Basic" -> {
                    "Basic"
                }
                else -> {
                    ""
                }
            }
            var i = 0
            // Keeps the last matching position; for example, with event Template_beat and
            // categories New, Beat, Trendy, type is Beat and indexSelect ends as 1.
            categoryTemplate.forEach {
                if (it.name == type) {
                    indexSelect = i
                }
                i++
            }
        }

        // The adapter must be set before TabLayoutMediator.attach, which throws if the pager has
        // no adapter.
        view?.findViewById<ViewPager2>(R.id.viewPagerTemplate)?.adapter =
            TemplateViewPage(categoryTemplate, this)
        view?.let { initTabsWithViewPager(it) }


        // Any exception in the tab and callback wiring is swallowed, leaving the pager with its
        // adapter but possibly without titles, the jump or screen logging.
        try {
            if (view?.findViewById<ViewPager2>(R.id.viewPagerTemplate) != null)
                // Tab titles are the category names by position, and the mediator keeps tab and
                // page selection in sync.
                TabLayoutMediator(
                    requireView().findViewById(R.id.tabLayoutTemplate),
                    requireView().findViewById(R.id.viewPagerTemplate)
                ) { tab, position ->
                    tab.text = categoryTemplate[position].name
                }.attach()

            // Index 0 is already the pager's default page, so only later positions need a jump,
            // which is done without scroll animation.
            if (indexSelect > 0) {
                view?.findViewById<ViewPager2>(R.id.viewPagerTemplate)
                    ?.setCurrentItem(indexSelect, false)
            }


            // Registered after setCurrentItem, so this callback does not log the preselected jump;
            // later selections log the screen as the category name followed by _View.
            view?.findViewById<ViewPager2>(R.id.viewPagerTemplate)
                ?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                    override fun onPageSelected(position: Int) {
                        super.onPageSelected(position)
                        try {
                            val firebase = categoryTemplate[position].name
                            setCurrentScreen(firebase = "${firebase}_View")
                        } catch (e: Exception) {

                        }
                    }
                })
        } catch (e: Exception) {

        }
    }
}
