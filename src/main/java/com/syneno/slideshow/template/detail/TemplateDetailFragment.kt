/*
 * Shows one page per template of a category in a ViewPager2, starting at the given position. It
 * talks to those pages only through the activity-scoped DetailTemplateViewModel: the selected page
 * goes out as positionPlay, and a page's pop request and template choice come back as popEvent and
 * templateUseEvent. Choosing a template pauses the pages and opens the photo picker for the
 * template's image count. After the picker returns, a loading dialog shows while TemplateUtils
 * fetches the template, then TemplateFragment opens with the photos, or an error toast shows.
 */
package com.syneno.slideshow.template.detail

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.syneno.slideshow.R
import com.syneno.slideshow.fragment.BaseFragment
import com.syneno.slideshow.fragment.background.BackgroundFragment
import com.syneno.slideshow.fragment.template.ImageNewModel
import com.syneno.slideshow.fragment.template.TemplateFragment
import com.syneno.slideshow.java.MyDialog
import com.syneno.slideshow.models.template.CategoryTemplate
import com.syneno.slideshow.models.template.TemplateNewModel
import com.syneno.slideshow.utils.TemplateUtils

/** Pages through the templates of a category (DetailItemFragment each); "Use" picks photos, downloads and opens the editor. */
class TemplateDetailFragment : BaseFragment() {
    /**
     * Set only by newInstance and not stored in arguments, so a fragment the system rebuilds
     * starts with an empty category and position 0.
     */
    private var category = CategoryTemplate()
    private var startPosition = 0
    private lateinit var viewModel: DetailTemplateViewModel

    companion object {
        fun newInstance(model: CategoryTemplate, position: Int) = TemplateDetailFragment().apply {
            category = model
            startPosition = position
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_template_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The model lives in activity scope and outlives this fragment, so its values are reset
        // next; otherwise an event left from an earlier visit would fire as soon as it is
        // observed.
        viewModel = ViewModelProvider(requireActivity())[DetailTemplateViewModel::class.java]
        viewModel.isPauseAll.value = false
        viewModel.positionPlay.value = null
        viewModel.popEvent.value = false
        viewModel.templateUseEvent.value = null
        // A null models list gives an empty pager.
        val models = category.models ?: mutableListOf()
        val pager = view.findViewById<ViewPager2>(R.id.viewPagerDetail)
        pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = models.size
            override fun createFragment(position: Int): Fragment = DetailItemFragment(position, models[position])
        }
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                viewModel.positionPlay.value = position
            }
        })
        // false jumps straight to the page without a smooth scroll.
        pager.setCurrentItem(startPosition, false)
        viewModel.popEvent.observe(viewLifecycleOwner) {
            if (it) {
                // Reset before popping so the event is handled once and not again on a later
                // observe.
                viewModel.popEvent.value = false
                pop()
            }
        }
        viewModel.templateUseEvent.observe(viewLifecycleOwner) {
            // Null means nothing to use; this also absorbs the null set on the next line, which
            // calls the observer again.
            it ?: return@observe
            // Consumed here so that observing again after a view rebuild does not reopen the
            // picker.
            viewModel.templateUseEvent.value = null
            useTemplate(it)
        }
    }

    private fun useTemplate(template: TemplateNewModel) {
        // Sets isPauseAll so the pages can stop playback while the picker covers them.
        viewModel.isPauseAll.value = true
        // The picker asks for template.numberImage photos and hands back their paths.
        start(BackgroundFragment(template.numberImage) { paths: List<String> ->
            // The picker pops itself after handing the photos on: open the editor after that.
            Handler(Looper.getMainLooper()).post { download(template, paths) }
        })
    }

    /** Fetches the template's JSON and song (what is not on the device yet), then opens the editor with the photos. */
    private fun download(template: TemplateNewModel, paths: List<String>) {
        // activity is null once the fragment is detached; the dialog helper then shows nothing.
        MyDialog.getInstance().showLoadingWithMessage(activity, getString(R.string.please_wait_a_second))
        TemplateUtils().downLoadTemplate(template, object : TemplateUtils.DownLoadTemplateCallback {
            override fun complete(model: TemplateNewModel) {
                MyDialog.getInstance().hideLoading()
                // Photo ids are their 0-based order: paths [a, b] give ids 0 and 1.
                val listImage = ArrayList(paths.mapIndexed { i, path -> ImageNewModel(i.toLong(), path = path) })
                // Uses the model handed to the callback, not the template passed in.
                start(TemplateFragment(listImage, model, null))
            }

            override fun error() {
                MyDialog.getInstance().hideLoading()
                // Only the loading dialog closes; the user stays on the detail pages and can try
                // again.
                Toast.makeText(context, R.string.error_download_template, Toast.LENGTH_SHORT).show()
            }
        })
    }
}
