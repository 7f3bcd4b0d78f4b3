/*
 * Drives a theme chooser made of a tab strip of categories over a horizontal list of the chosen
 * category's themes. Nothing loads until clickTheme first runs. It then observes the view model's
 * category and theme lists, builds the tabs from each category list that arrives and loads the
 * first category. A tab tap loads that category. A theme tap marks the theme as current, redraws
 * the rows and hands the theme to chooseTheme, which does the applying.
 */
package com.syneno.slideshow.components

import android.content.Context
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syneno.slideshow.R
import com.syneno.slideshow.customView.TabIndicator
import com.syneno.slideshow.customView.TabTranIndicator
import com.syneno.slideshow.customView.recyclical.DataSource
import com.syneno.slideshow.customView.recyclical.setup
import com.syneno.slideshow.holder.TranHolder
import com.syneno.slideshow.models.DataCategory
import com.syneno.slideshow.models.GifTheme
import com.syneno.slideshow.viewmodel.DialogViewModel
import com.syneno.slideshow.viewmodel.GifThemeViewModel
import com.syneno.slideshow.viewmodel.GifTransitionViewModel
import com.syneno.slideshow.viewmodel.MusicViewModel

/** The theme panel: category tabs over the themes of the chosen category; a tap hands the theme to [chooseTheme]. */
class MyThemeNewController(
    lifecycle: Lifecycle,
    private val chooseTheme: (GifTheme) -> Unit,
    private val musicViewModel: MusicViewModel,
    private val transitionViewModel: GifTransitionViewModel,
    dialogViewModel: DialogViewModel,
    private var currentTheme: GifTheme?,
    private val themeViewModel: GifThemeViewModel,
    private val owner: LifecycleOwner,
    context: Context?,
    private val recycler: RecyclerView,
    private val tab: TabIndicator,
    player: MyVideoPlayer?,
    emptyView: View,
    activity: FragmentActivity?
) {
    private val dataSource = DataSource<GifTheme>()
    private var categories: List<DataCategory> = emptyList()
    private var loaded = false

    init {
        recycler.setup {
            withEmptyView(emptyView)
            withLayoutManager(LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false))
            withDataSource(dataSource)
            withItem<GifTheme, TranHolder>(R.layout.item_trans) {
                // The third argument is false here, where MyThemeController passes
                // !item.localFile.
                onBind(::TranHolder) { _, item ->
                    bindTheme(item, item.id == currentTheme?.id, false)
                }
                // The highlight follows the tap at once, before chooseTheme runs.
                onClick {
                    currentTheme = item
                    recycler.adapter?.notifyDataSetChanged()
                    chooseTheme(item)
                }
            }
        }
    }

    /** Loads the categories and the first one's themes the first time the panel opens. */
    fun clickTheme() {
        // Guards against observing the LiveData twice, which would build the tabs and set the list
        // once per observer.
        if (loaded) return
        loaded = true
        themeViewModel.listGifTheme.observe(owner) { dataSource.set(it ?: emptyList()) }
        themeViewModel.listGifCategory.observe(owner) { list ->
            categories = list ?: return@observe
            tab.addTabsFromUrl(categories)
            // The listener reads the categories field, so once a newer category list arrives, a
            // tab position indexes that newer list.
            tab.setListener(object : TabTranIndicator.OnTabListener {
                override fun onTabClicked(position: Int) {
                    tab.setCurrentTab(position)
                    load(categories[position])
                }

                override fun onTabChanged(position: Int) {}
            })
            tab.display()
            categories.firstOrNull()?.let { load(it) }
        }
        themeViewModel.getDataGifCategory()
    }

    private fun load(category: DataCategory) {
        // Clearing first leaves the list empty, showing the empty view, until the listGifTheme
        // observer set up in clickTheme fills it with the new category's themes.
        dataSource.clear()
        transitionViewModel.getAllDataGif { mapTran ->
            musicViewModel.getAllMusicOnline { listMusic ->
                themeViewModel.getDataGif(category.moduleId, category.id, listMusic, mapTran)
            }
        }
    }
}
