/*
 * Shows online music as tabs: a recommend page, then one page per category in the activity-scoped
 * MusicViewModel's category list. onCreate must run first so the view model exists. onViewCreated
 * then observes the category list and requests it; each non-null list adds pages, and the pager
 * with its listener is set up once per view. Selecting a category tab records its id in
 * MusicFragment.idCurrentTab and loads that category's music.
 */
package com.syneno.slideshow.fragment.music

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.orhanobut.hawk.Hawk
import com.syneno.slideshow.R
import com.syneno.slideshow.adapter.MusicOnlineNewAdapter
import com.syneno.slideshow.adapter.MyPagerAdapter
import com.syneno.slideshow.fragment.BaseFragment
import com.syneno.slideshow.fragment.recommend.RecommendFragment
import com.syneno.slideshow.java.PhotorTool
import com.syneno.slideshow.models.DataCategory
import com.syneno.slideshow.utils.ViewUtils
import com.syneno.slideshow.viewmodel.MusicViewModel

/**
 * download is passed unchanged to the recommend page and to every category page built here.
 */
class MusicOnlineCategoryFragment(var download: Boolean = false) : BaseFragment() {
  private lateinit var viewPageAdapter: MyPagerAdapter
  private lateinit var musicViewModel: MusicViewModel
  private var listCategory: List<DataCategory> = mutableListOf<DataCategory>()
  var timeUpdate: Long = 0
  /**
   * These getters look the view up on each access, so they work only while the fragment has a
   * view; requireView throws otherwise.
   */
  private val vp_music_category get() = requireView().findViewById<ViewPager>(R.id.vp_music_category)
  private val tl_music_category get() = requireView().findViewById<TabLayout>(R.id.tl_music_category)
  private val layout_no_internet get() = requireView().findViewById<View>(R.id.layout_no_internet)

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_music_online_category, container, false)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      MusicOnlineNewAdapter.musicPlay = null
      // Scoped to the activity, so this fragment shares the view model and its category list with
      // other owners in the same activity.
      musicViewModel = ViewModelProvider(activity as ViewModelStoreOwner).get(MusicViewModel::class.java)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    initViewModel()
  }

  private fun initViewPage() {
    vp_music_category.adapter = viewPageAdapter
    vp_music_category.offscreenPageLimit = 1
    var fontSelect: Typeface? = null
    var fontDeselect: Typeface? = null
    try {
      fontSelect = ResourcesCompat.getFont(requireContext(), R.font.dosis_bold)
      fontDeselect = ResourcesCompat.getFont(requireContext(), R.font.dosis)
    } catch (e: Exception) {
    }
    tl_music_category.setupWithViewPager(vp_music_category)
    vp_music_category.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
      override fun onPageScrollStateChanged(state: Int) {

      }

      override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
      ) {

      }

      override fun onPageSelected(position: Int) {
        setCurrentScreen("${viewPageAdapter.getPageTitle(position)}_View")

        // If either font failed to load, the tab fonts are left as they are.
        if (fontSelect != null && fontDeselect != null) {
          ViewUtils.setFont(tl_music_category, position, fontSelect, fontDeselect, 17f, 15f)
        }

        // Page 0 is the recommend tab, so category pages start at 1
        if (position > 0 && position != currentPos) {
          currentPos = position
          try {
            // Tab 3, for example, maps to listCategory[2]; an index past the end of the list is
            // caught, and nothing loads.
            MusicFragment.idCurrentTab = listCategory[position - 1].id
            musicViewModel.getDataMusicNew(listCategory[position - 1].id)
          } catch (e: Exception) {
          }
        }

        if (position == 0) {
          MusicFragment.idCurrentTab = "Recent"
        }
      }
    })
    // "tutoMusic" defaults to true; once it is false the pager opens on the first category tab
    // instead of the recommend tab. This comes after the listener, so that tab loads its music and
    // becomes the current tab.
    if (!Hawk.get("tutoMusic", true)) {
      try {
        vp_music_category.setCurrentItem(1, false)
      } catch (e: Exception) {
      }
    }

  }

  /**
   * Starts at -1 so that the first category tab selected always loads.
   */
  private var currentPos = -1;

  private fun initViewModel() {
    // A new adapter is made each time the view is created, and pages are added to it only by the
    // observer below.
    viewPageAdapter = MyPagerAdapter(childFragmentManager, 0)
    musicViewModel.listMusicCategory.observe(viewLifecycleOwner, {
      if (it == null) return@observe
      // Only an empty list with no network shows the notice; an empty list while online gives a
      // pager with just the recommend tab.
      if (it?.size == 0 && !PhotorTool.haveNetworkConnection(context)) {
        layout_no_internet.visibility = View.VISIBLE
      } else {
        layout_no_internet.visibility = View.GONE
        // A later list (the fetch after the view was made again) keeps the pages already added
        // and adds only the categories after them.
        val shown = viewPageAdapter.count
        var category: Fragment
        category = RecommendFragment(download)
        if (shown == 0) viewPageAdapter.addFragment(
          category,
          getString(R.string.recommend))

        // shown includes the recommend page, so shown - 1 categories already have pages. With
        // shown = 4 and a list of 5, the first 3 are skipped and 2 pages are added; with shown = 0
        // nothing is skipped.
        for (musicCategory: DataCategory in it.drop(maxOf(shown - 1, 0))) {
          category = MusicOnlineNewFragment.newInstance(musicCategory.id.toString(), musicCategory.image ?: "", download= download)
          viewPageAdapter.addFragment(
            category,
            musicCategory.name
          )
        }

        // Assigned before initViewPage so the page listener reads the same list the tabs were
        // built from. The pager is set up once; its tabs follow the pages added later.
        listCategory = it
        if (shown == 0) initViewPage()
      }
    })
    // Called after the observer is registered, so the result reaches the pager through
    // listMusicCategory.
    musicViewModel.getDataMusicCategory()
  }
}
