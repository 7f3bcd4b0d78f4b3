/*
 * Lets the user pick music from two pages, online categories and the device's songs, and sends the
 * chosen song to the fragment that opened the picker. The choice travels through the
 * activity-scoped MusicViewModel: a page calls useSelect, the useMusic observer here fires, resets
 * the value, converts the song with toLocalSong and passes it to a MainFragment or GifFragment
 * target, then the picker pops. toLocalSong measures the file when no duration is stored.
 */
package com.syneno.slideshow.fragment.music

import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.orhanobut.hawk.Hawk
import com.syneno.slideshow.R
import com.syneno.slideshow.adapter.MyPagerAdapter
import com.syneno.slideshow.fragment.gif.GifFragment
import com.syneno.slideshow.fragment.main.MainFragment
import com.syneno.slideshow.models.LocalSong
import com.syneno.slideshow.models.music.Music
import com.syneno.slideshow.viewmodel.DialogViewModel
import com.syneno.slideshow.viewmodel.MusicViewModel

/** The music picker: online songs and the device's songs; "use" hands the song to the editor that opened it. */
class MusicFragment(private val target: Fragment? = null) : MusicBaseFragment() {
    private lateinit var musicViewModel: MusicViewModel
    private val dialogViewModel = DialogViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Activity scope means the pages and this picker share one MusicViewModel, which is how
        // "use" on a page reaches the observer below.
        musicViewModel = ViewModelProvider(requireActivity()).get(MusicViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_music, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.btn_music_back).setOnClickListener { pop() }
        val pagerAdapter = MyPagerAdapter(childFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
        pagerAdapter.addFragment(MusicOnlineCategoryFragment(), getString(R.string.music_online))
        // The device page passes download false, so tapping a song selects it without any
        // download.
        pagerAdapter.addFragment(MusicOnlineNewFragment.newInstance(MusicViewModel.OFFLINE, "", false), getString(R.string.music_device))
        val pager = view.findViewById<ViewPager>(R.id.vp_music)
        pager.adapter = pagerAdapter
        view.findViewById<TabLayout>(R.id.tl_music).setupWithViewPager(pager)
        musicViewModel.downloading.observe(viewLifecycleOwner) { if (it == true) showDialogDownload(dialogViewModel) }
        musicViewModel.useMusic.observe(viewLifecycleOwner) { music ->
            if (music == null) return@observe
            // The value is reset first so that a new observer does not receive the same song
            // again; LiveData delivers the last value to new observers, for example after the view
            // is recreated.
            musicViewModel.useMusic.value = null
            vlogger("SS_Music_Use", "tab", idCurrentTab)
            val song = music.toLocalSong()
            (target as? MainFragment)?.useMusic(song)
            (target as? GifFragment)?.addMusic(song)
            // The picker pops even when target is null or of another type, in which case the song
            // is not added anywhere.
            pop()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // On the way out, a song that is still selected gets setMusicSelect with false, the same
        // first argument a song's pause button uses.
        musicViewModel.selectMusic.value?.let { musicViewModel.setMusicSelect(false, it, true) }
        // After the first visit the picker opens on the first category instead of the recommend tab.
        Hawk.put("tutoMusic", false)
    }

    companion object {
        /** The category of the page last shown ("Recent" for the recommend page). */
        var idCurrentTab = "Recent"
    }
}

/** The song as the editors add it; songs without a known length (the bundled one, some device files) are measured. */
fun Music.toLocalSong(): LocalSong {
    // A parseable stored duration wins. Otherwise the file at audio is measured, and a missing key
    // or any exception falls back to 0.
    val ms = duration?.toLongOrNull() ?: try {
        MediaMetadataRetriever().run {
            setDataSource(audio)
            extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        }
    } catch (e: Exception) {
        null
    } ?: 0L
    // Milliseconds become whole seconds, truncated: 125900 ms gives 125. A null name becomes an
    // empty string.
    return LocalSong(name ?: "", (ms / 1000).toInt(), audio)
}
