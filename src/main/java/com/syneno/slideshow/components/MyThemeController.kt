package com.syneno.slideshow.components

import android.content.Context
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syneno.slideshow.R
import com.syneno.slideshow.customView.recyclical.DataSource
import com.syneno.slideshow.customView.recyclical.setup
import com.syneno.slideshow.dialog.DialogDownloadDetail
import com.syneno.slideshow.holder.TranHolder
import com.syneno.slideshow.imagetovideo.VideoMaker
import com.syneno.slideshow.models.GifTheme
import com.syneno.slideshow.models.GifTransition
import com.syneno.slideshow.fragment.music.toLocalSong
import com.syneno.slideshow.models.LocalSong
import com.syneno.slideshow.utils.GifThemeUtils
import com.syneno.slideshow.viewmodel.DialogViewModel
import com.syneno.slideshow.viewmodel.GifThemeViewModel
import com.syneno.slideshow.viewmodel.GifTransitionViewModel
import com.syneno.slideshow.viewmodel.MusicViewModel

/**
 * The GIF editor's theme list (first theme category). A tap downloads and unpacks the theme if
 * needed, then applies it; [cancelTheme] puts back what was in use when the panel opened.
 */
class MyThemeController(
    private val context: Context,
    private val recycler: RecyclerView,
    private val owner: LifecycleOwner,
    private val themeViewModel: GifThemeViewModel,
    private val transitionViewModel: GifTransitionViewModel,
    private val musicViewModel: MusicViewModel,
    private val dialogViewModel: DialogViewModel,
    private val videoMaker: VideoMaker?,
    private val canUse: (GifTheme) -> Boolean,
    private val onApply: (GifTheme?) -> Unit
) {
    private val dataSource = DataSource<GifTheme>()
    private var loaded = false
    private var oldTheme: GifTheme? = null
    private var oldTransitions: List<GifTransition?> = emptyList()

    init {
        recycler.setup {
            withLayoutManager(LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false))
            withDataSource(dataSource)
            withItem<GifTheme, TranHolder>(R.layout.item_trans) {
                onBind(::TranHolder) { _, item ->
                    bindTheme(item, item.id == (videoMaker?.theme?.id ?: "none"), !item.localFile)
                }
                onClick { chooseTheme(item) }
            }
        }
    }

    /** Opens the list: remembers the theme in use and loads the themes once. */
    fun showTheme() {
        oldTheme = videoMaker?.theme
        oldTransitions = ArrayList(videoMaker?.listTransitionModel ?: emptyList())
        if (loaded) return
        loaded = true
        themeViewModel.listGifTheme.observe(owner) { dataSource.set(it ?: emptyList()) }
        themeViewModel.listGifCategory.observe(owner) { list ->
            val category = list?.firstOrNull() ?: return@observe
            transitionViewModel.getAllDataGif { mapTran ->
                musicViewModel.getAllMusicOnline { listMusic ->
                    themeViewModel.getDataGif(category.moduleId, category.id, listMusic, mapTran)
                }
            }
        }
        themeViewModel.getDataGifCategory()
    }

    fun chooseTheme(theme: GifTheme) {
        if (canUse(theme)) fetchTheme(context, dialogViewModel, theme, ::apply)
    }

    private fun apply(theme: GifTheme) {
        val maker = videoMaker ?: return
        maker.theme = theme.takeIf { it.id != "none" }
        maker.setTransition(-1, theme.gifTransition)
        recycler.adapter?.notifyDataSetChanged()
        onApply(maker.theme)
    }

    fun cancelTheme() {
        val maker = videoMaker ?: return
        maker.theme = oldTheme
        oldTransitions.forEachIndexed { i, t -> maker.setTransition(i, t) }
        recycler.adapter?.notifyDataSetChanged()
        onApply(oldTheme)
    }
}

/**
 * Brings [theme]'s zip, transition and song to disk, with the download dialog, then hands the theme
 * to [done]; a failed download closes the dialog with the app's connect message and applies nothing.
 */
fun fetchTheme(context: Context, dialogViewModel: DialogViewModel?, theme: GifTheme, done: (GifTheme) -> Unit) {
    if (theme.id == "none" || theme.localFile) return done(theme)
    DialogDownloadDetail.instance.showDialog(context, dialogViewModel)
    GifThemeUtils().downLoadTheme(theme, object : GifThemeUtils.DownLoadCallback {
        override fun progress(download: Long, total: Long) {
            DialogDownloadDetail.instance.setProgress(100f * download / total)
        }

        override fun complete(gif: GifTheme) {
            DialogDownloadDetail.instance.hideDialog()
            done(gif)
        }

        override fun error() {
            DialogDownloadDetail.instance.hideDialogConnect()
        }
    })
}

/** The theme's song once it is on disk, as the editors add songs. */
val GifTheme.localSong: LocalSong?
    get() = musicModel?.takeIf { it.localFile }?.toLocalSong()
