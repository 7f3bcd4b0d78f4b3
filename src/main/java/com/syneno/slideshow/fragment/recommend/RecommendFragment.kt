/*
 * Shows a list of recommended music in a RecyclerView and routes row taps to an activity-scoped
 * MusicViewModel. It also keeps a bundled offline track, "Retro", at the end of that list. The
 * view model's LiveData streams push the list, favourites, load state, progress and play/pause
 * state into the adapter. The adapter is built in onViewCreated before any observer is registered,
 * because every observer writes into it.
 */
package com.syneno.slideshow.fragment.recommend

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syneno.slideshow.R
import com.syneno.slideshow.adapter.MusicOnlineNewAdapter
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.fragment.music.MusicBaseFragment
import com.syneno.slideshow.java.PhotorTool
import com.syneno.slideshow.models.music.Music
import com.syneno.slideshow.viewmodel.MusicViewModel
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * When download is true, tapping a track that is not a local file downloads it before selecting
 * it; otherwise tapping selects it directly.
 */
class RecommendFragment(var download:Boolean = false) : MusicBaseFragment() {
    lateinit var musicAdapter: MusicOnlineNewAdapter
    lateinit var musicViewModel: MusicViewModel

    private var conMeLife = ""
    val offlineMusicPath = AppConst.FOLDER_TEMP_MUSIC + "Retro.mp3"
    /**
     * Looks the view up again on every access, and requireView() throws if there is no view at
     * that moment.
     */
    private val rv_music_online get() = requireView().findViewById<RecyclerView>(R.id.rv_music_online)



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Using the host activity as owner gives the instance any other component gets from the
        // same activity, so selection and favourites are shared.
        musicViewModel = ViewModelProvider(activity as FragmentActivity).get(MusicViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_music_online_new, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The observers in initViewModel write into the lateinit musicAdapter, so it must exist
        // first.
        initRecyclerView()
        initViewModel()
        copyOfflineMusic()
    }

    // Copies the bundled offline track from assets into the temp music folder once.
    private fun copyOfflineMusic() {
        CoroutineScope(Dispatchers.IO).launch{
            // The existence check means the asset is copied only until a complete file is present.
            if(!File(offlineMusicPath).exists()){
                PhotorTool.createFolder(AppConst.FOLDER_TEMP_MUSIC)
                val assetManager = context!!.assets
                try {
                    var inStream = assetManager.open("Retro.mp3")
                    var outStream = FileOutputStream(offlineMusicPath)
                    // Copies in 1024-byte chunks until read returns -1; for a 2500-byte asset the
                    // writes are 1024, 1024 and 452 bytes.
                    val buffer = ByteArray(1024)
                    var read: Int
                    read = inStream.read(buffer)
                    while (read != -1) {
                        outStream.write(buffer, 0, read)
                        read = inStream.read(buffer)
                    }
                    outStream.close()
                    inStream.close()

                } catch (e: Exception) {
                    // A partial file would count as copied, so it is removed and the next view retries.
                    File(offlineMusicPath).delete()
                }
            }

        }
    }

    private fun initViewModel() {
        musicViewModel.isMusicLoadSuccess().observe(viewLifecycleOwner, {
            musicAdapter.nameMusicLoadSuccess = it
            musicAdapter.notifyDataSetChanged()
        })
        musicViewModel.listFavourite.observe(viewLifecycleOwner, Observer {
            try {
                musicAdapter.myListFavorite = it
            } catch (e: Exception) {
            }
        })
        // Adds the offline entry unless the last item is already named Retro, so a redelivered
        // list is not given a second copy: [A, B] becomes [A, B, Retro], and delivering that again
        // leaves it unchanged. The list is changed in place.
        musicViewModel.getListMusic(RECOMMEND).observe(viewLifecycleOwner, {
            val offlineMusic = Music().apply {
                name = "Retro"
                audio = offlineMusicPath
                setLocalFile(true)
            }


            // An empty list still shows the offline track as its only row.
            if(it.size == 0){
                it.add(offlineMusic)
            }else{
                val music = it[it.size - 1]
                if(music.name != "Retro"){
                    it.add(offlineMusic)
                }
            }


            musicAdapter.submitList(it)
            musicAdapter.notifyDataSetChanged()
        })

        musicViewModel.progress.observe(viewLifecycleOwner, {
            setProgress(it)
        })

        // A non-null selection sets the play state that is held on the adapter class itself rather
        // than on one instance.
        musicViewModel.selectMusic.observe(viewLifecycleOwner, {
            if (it != null) {
                conMeLife = "HJYHUU"
                MusicOnlineNewAdapter.musicPlay = it
                MusicOnlineNewAdapter.isPlay = true
            }
        })
        // A non-null pause clears that class-level play state.
        musicViewModel.pauseMusic.observe(viewLifecycleOwner, {
            if (it != null) {
                conMeLife = "HHHHH"

                MusicOnlineNewAdapter.musicPlay = null
                MusicOnlineNewAdapter.isPlay = false
            }
        })
    }

    private fun initRecyclerView() {
        musicAdapter = MusicOnlineNewAdapter(object : MusicOnlineNewAdapter.Interaction {
            override fun onSelected(position: Int, item: Music) {
                // Local files, such as the offline track, skip the network check and the download.
                // A remote track is selected only through the download callback, which passes on
                // the downloaded Music.
                if(download == true && item.getLocalFile() == false){
                    if (isHaveInternet()) {
                        musicViewModel.downloadMusic2(item, {
                            musicViewModel.setMusicSelect(true, it, false)
                        }){

                        }
                    } else Toast.makeText(requireActivity(), R.string.please_connect, Toast.LENGTH_SHORT).show()
                }else{
                    musicViewModel.setMusicSelect(true, item, false)
                }
            }

            override fun onPause(position: Int, item: Music) {
                musicViewModel.setMusicSelect(false, item, false)
            }

            override fun onDownload(position: Int, item: Music) {
                if (isHaveInternet()) {
                    // Once the download callback runs, the item is dropped from the adapter's set
                    // of in-progress downloads and the rows are redrawn.
                    musicViewModel.downloadMusic(item, RECOMMEND) {
                        MusicOnlineNewAdapter.musicDownLoading.remove(item)
                        musicAdapter.notifyDataSetChanged()
                    }
                } else Toast.makeText(requireActivity(), R.string.please_connect, Toast.LENGTH_SHORT).show()
            }

            override fun onFavourite(position: Int, item: Music) {
                Log.d(RECOMMEND, "click")
                // The item's current favourite flag decides whether it is added to or removed from
                // favourites.
                if (item.isFavourite()) {
                    musicViewModel.addFavourite(item)
                } else {
                    musicViewModel.removeFavourite(item)
                }
            }

            override fun onSeeMore(position: Int, item: Music) {
                showDialogDetailMusic(item)
            }

            override fun onUse(position: Int, item: Music) {
                // useSelect runs only when canTouch1500() returns true; otherwise the tap is
                // ignored.
                if (canTouch1500()) {
                    musicViewModel.useSelect(item)
                } else return
            }
        })
        rv_music_online.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        rv_music_online.adapter = musicAdapter
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching the adapter stops the RecyclerView from holding on to it after the view is
        // torn down.
        rv_music_online.adapter = null
    }

    companion object{
        /**
         * Used both as the list category passed to the view model and as the log tag.
         */
        var RECOMMEND = "recommend"
    }

    override fun onResume() {
        super.onResume()
        // Redraws every row each time the fragment returns to the foreground.
        musicAdapter!!.notifyDataSetChanged()
    }
}
