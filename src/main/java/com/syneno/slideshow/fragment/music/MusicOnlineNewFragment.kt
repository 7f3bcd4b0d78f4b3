/*
 * Lists one category's songs, or the device's songs, under an optional header picture. newInstance
 * puts the id, header image and download flag into the arguments, and the getters read them back
 * with requireArguments, so the fragment must be built through newInstance. Songs, loading state,
 * favourites, pause events and progress come from the activity-scoped MusicViewModel and are
 * pushed into MusicOnlineNewAdapter. The adapter's Interaction callbacks call back into the view
 * model to select, download, favourite or use a song.
 */
package com.syneno.slideshow.fragment.music

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.syneno.slideshow.R
import com.syneno.slideshow.adapter.MusicOnlineNewAdapter
import com.syneno.slideshow.models.music.Music
import com.syneno.slideshow.viewmodel.MusicViewModel

/** The songs of one category (or of the device), with the category's picture on top. */
class MusicOnlineNewFragment : MusicBaseFragment() {
    private lateinit var musicViewModel: MusicViewModel
    private lateinit var musicAdapter: MusicOnlineNewAdapter
    /**
     * This throws if the id argument is missing; newInstance always puts it.
     */
    private val categoryId get() = requireArguments().getString(ARG_ID)!!
    private val download get() = requireArguments().getBoolean(ARG_DOWNLOAD)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        musicViewModel = ViewModelProvider(requireActivity()).get(MusicViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_music_online_new, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val image = requireArguments().getString(ARG_IMAGE)
        val imageView = view.findViewById<ImageView>(R.id.img_music_category)
        // A null or empty image hides the header view instead of loading anything.
        if (image.isNullOrEmpty()) imageView.visibility = View.GONE else Glide.with(this).load(image).into(imageView)
        musicAdapter = MusicOnlineNewAdapter(interaction)
        view.findViewById<RecyclerView>(R.id.rv_music_online).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = musicAdapter
        }
        musicViewModel.isMusicLoadSuccess().observe(viewLifecycleOwner) {
            // Every change rebinds all rows so each one can compare itself with the newly loaded
            // name.
            musicAdapter.nameMusicLoadSuccess = it
            musicAdapter.notifyDataSetChanged()
        }
        // Favourites are stored on the adapter without a refresh, so rows pick them up on their
        // next bind.
        musicViewModel.listFavourite.observe(viewLifecycleOwner) { musicAdapter.myListFavorite = it }
        musicViewModel.pauseMusic.observe(viewLifecycleOwner) { musicAdapter.notifyDataSetChanged() }
        musicViewModel.progress.observe(viewLifecycleOwner) { setProgress(it) }
        // The list is looked up by category id, and its value stays null until songs have been
        // loaded.
        val songs = musicViewModel.getListMusic(categoryId)
        songs.observe(viewLifecycleOwner) {
            musicAdapter.submitList(it)
            // A full rebind follows each submitted list.
            musicAdapter.notifyDataSetChanged()
        }
        // The category tab asks for its songs when selected; the page also asks when it opens first.
        if (songs.value == null) musicViewModel.getDataMusicNew(categoryId)
    }

    private val interaction = object : MusicOnlineNewAdapter.Interaction {
        override fun onSelected(position: Int, item: Music) {
            // With download on, a song that is not a local file is downloaded first and selected
            // in the success callback; the failure callback does nothing. Offline, a toast shows
            // and nothing is selected. Device pages and local files are selected at once.
            if (download && !item.localFile) {
                if (isHaveInternet()) musicViewModel.downloadMusic2(item, { musicViewModel.setMusicSelect(true, it, false) }) {}
                else Toast.makeText(requireActivity(), R.string.please_connect, Toast.LENGTH_SHORT).show()
            } else musicViewModel.setMusicSelect(true, item, false)
        }

        override fun onPause(position: Int, item: Music) = musicViewModel.setMusicSelect(false, item, false)

        // The item leaves the adapter-wide musicDownLoading set when the download callback runs,
        // or at once when there is no connection, which shows the toast instead.
        override fun onDownload(position: Int, item: Music) {
            if (isHaveInternet()) {
                musicViewModel.downloadMusic(item, categoryId) {
                    MusicOnlineNewAdapter.musicDownLoading.remove(item)
                    musicAdapter.notifyDataSetChanged()
                }
            } else {
                MusicOnlineNewAdapter.musicDownLoading.remove(item)
                Toast.makeText(requireActivity(), R.string.please_connect, Toast.LENGTH_SHORT).show()
            }
        }

        // A true isFavourite adds the song to the favourites, and false removes it.
        override fun onFavourite(position: Int, item: Music) =
            if (item.isFavourite) musicViewModel.addFavourite(item) else musicViewModel.removeFavourite(item)

        override fun onSeeMore(position: Int, item: Music) = showDialogDetailMusic(item)

        override fun onUse(position: Int, item: Music) {
            // When canTouch1500 returns false the tap is ignored, so the song is not used.
            if (canTouch1500()) musicViewModel.useSelect(item)
        }
    }

    companion object {
        private const val ARG_ID = "id"
        private const val ARG_IMAGE = "image"
        private const val ARG_DOWNLOAD = "download"

        /**
         * The arguments sit in a Bundle, which the framework keeps when it recreates the fragment.
         */
        fun newInstance(id: String, image: String, download: Boolean): Fragment = MusicOnlineNewFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_ID, id)
                putString(ARG_IMAGE, image)
                putBoolean(ARG_DOWNLOAD, download)
            }
        }
    }
}
