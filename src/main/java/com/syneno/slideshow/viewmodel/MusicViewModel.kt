/*
 * Holds the music screen's state. Song lists come from the content server (cached in Hawk for use
 * without network) or from the device. It also keeps favourites stored in Hawk, a single
 * MediaPlayer preview, and downloads through FileDownloader. Fetches run on IO coroutines and post
 * into LiveData, keyed by category id through getListMusic. A finished download points every
 * listed copy of the song at the local file, so later playback and "use" take the file.
 */
package com.syneno.slideshow.viewmodel

import android.app.Application
import android.media.MediaPlayer
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloader
import com.orhanobut.hawk.Hawk
import com.syneno.slideshow.adapter.MusicOnlineNewAdapter
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.dialog.DialogDownloadDetail
import com.syneno.slideshow.fragment.recommend.RecommendFragment
import com.syneno.slideshow.interfaces.music.ServiceInterface
import com.syneno.slideshow.java.PhotorTool
import com.syneno.slideshow.models.DataCategory
import com.syneno.slideshow.models.music.Music
import com.syneno.slideshow.network.RetrofitInstance
import com.syneno.slideshow.network.model.CategoryOnlineModel
import com.syneno.slideshow.utils.AudioManager
import com.syneno.slideshow.utils.FunctionUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Songs from the content server and the device, favourites, the preview player and downloads. */
class MusicViewModel(application: Application) : AndroidViewModel(application) {
    val listMusicCategory = MutableLiveData<List<DataCategory>>()
    /**
     * Starts from the favourites saved in Hawk, or an empty list.
     */
    val listFavourite = MutableLiveData<ArrayList<Music>>(Hawk.get(KEY_FAVOURITE, ArrayList()))
    val progress = MutableLiveData<Float>()
    val selectMusic = MutableLiveData<Music?>()
    val pauseMusic = MutableLiveData<Music?>()
    /** True while a song downloads: the music screen shows the progress dialog. */
    val downloading = MutableLiveData<Boolean>()
    /** The song chosen with "use", as a local file. */
    val useMusic = MutableLiveData<Music?>()
    private val musicLoadSuccess = MutableLiveData<String?>()
    /**
     * One LiveData per category id, or per RECOMMEND or OFFLINE, created on first request.
     */
    private val listMusic = HashMap<String, MutableLiveData<MutableList<Music>>>()
    private var player: MediaPlayer? = null
    private var playing: Music? = null
    /**
     * Tracks whether the player has finished preparing, because pause and start are only called
     * once it has.
     */
    private var prepared = false
    /**
     * The latest play or pause request. A preparation that finishes later reads it, so a pause
     * made during preparation keeps the song from starting.
     */
    private var wantPlay = false

    fun isMusicLoadSuccess(): LiveData<String?> = musicLoadSuccess

    fun getListMusic(id: String): MutableLiveData<MutableList<Music>> = listMusic.getOrPut(id) { MutableLiveData() }

    /** Loads the categories once, then the recommend list (the songs the server marks new). */
    fun getDataMusicCategory() {
        // Categories load only once. A later call does nothing while the list is non-empty.
        if (!listMusicCategory.value.isNullOrEmpty()) return
        CoroutineScope(Dispatchers.IO).launch {
            val categories = fetchCategories()
            listMusicCategory.postValue(categories)
            val recommend = ArrayList<Music>()
            // Collects the songs marked is_new == 1 from every category, in category order.
            categories.forEach { c -> fetchItems(c.id).filter { it.is_new == 1 }.mapTo(recommend) { toMusic(it, c.id) } }
            getListMusic(RecommendFragment.RECOMMEND).postValue(recommend)
        }
    }

    /** The songs of one category; [OFFLINE] lists the device's songs. */
    fun getDataMusicNew(categoryId: String) {
        CoroutineScope(Dispatchers.IO).launch {
            // OFFLINE reads the device's songs through AudioManager; any other id fetches that
            // category from the server.
            val songs: MutableList<Music> = if (categoryId == OFFLINE) AudioManager(getApplication()).getPlayList()
            else fetchItems(categoryId).mapTo(ArrayList()) { toMusic(it, categoryId) }
            getListMusic(categoryId).postValue(songs)
        }
    }

    fun getAllMusicOnline(result: (ArrayList<Music>) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            val all = ArrayList<Music>()
            fetchCategories().forEach { c -> fetchItems(c.id).mapTo(all) { toMusic(it, c.id) } }
            // The callback runs on the main thread, so callers can update views directly.
            withContext(Dispatchers.Main) { result(all) }
        }
    }

    // Server answers are cached in Hawk; without network the cache (or nothing) is used.
    private fun fetchCategories(): List<DataCategory> {
        // A network error or a missing body gives null, and the Hawk cache is used instead.
        val list = try {
            service().getCategoryNew(MODULE_MUSIC).execute().body()?.data?.data?.map {
                DataCategory(it.id.toString(), it.module_id.toString(), it.name, it.icon?.takeIf { i -> i.isNotEmpty() }?.let { i -> "https://$i" })
            }
        } catch (e: Exception) {
            null
        }
        // Only a successful answer replaces the cache.
        list?.let { Hawk.put(KEY_CATEGORY, ArrayList(it)) }
        return list ?: Hawk.get(KEY_CATEGORY, emptyList())
    }

    private fun fetchItems(categoryId: String): List<CategoryOnlineModel> {
        val list = try {
            service().getItem(categoryId).execute().body()?.data?.data
        } catch (e: Exception) {
            null
        }
        // Each category's items are cached under "music_" plus its id.
        list?.let { Hawk.put("music_$categoryId", it) }
        return list ?: Hawk.get("music_$categoryId", emptyList())
    }

    private fun service() = RetrofitInstance.getRetrofitVer2().create(ServiceInterface::class.java)

    private fun toMusic(item: CategoryOnlineModel, categoryId: String) = Music().apply {
        name = item.name
        parentId = categoryId
        artist = FunctionUtils.getValueFromCustomField("artist", item.custom_fields)
        license = FunctionUtils.getValueFromCustomField("license", item.custom_fields)
        duration = FunctionUtils.getValueFromCustomField("duration", item.custom_fields)
        // Spaces become "%20" in the URL; for example "a b.mp3" turns into "a%20b.mp3". The file
        // name is taken from this encoded URL, so it matches the path download writes.
        audio = "https://" + FunctionUtils.getValueFromCustomField("download_file", item.custom_fields).replace(" ", "%20")
        fileName = audio.substringAfterLast('/')
        val file = File(AppConst.FOLDER_TEMP_MUSIC + fileName)
        // A song already downloaded plays from the local file.
        if (file.exists()) {
            audio = file.path
            localFile = true
        }
    }

    fun addFavourite(music: Music) {
        // Removes any copy of the same song before appending a fresh copy at the end, so a song
        // appears only once.
        saveFavourite(listFavourite.value.orEmpty().filterNot { MusicOnlineNewAdapter.isSameSong(it, music) } + Music(music))
    }

    fun removeFavourite(music: Music) {
        saveFavourite(listFavourite.value.orEmpty().filterNot { MusicOnlineNewAdapter.isSameSong(it, music) })
    }

    private fun saveFavourite(list: List<Music>) {
        val favourites = ArrayList(list)
        Hawk.put(KEY_FAVOURITE, favourites)
        // setValue has to be called on the main thread.
        listFavourite.value = favourites
    }

    /** Plays (or resumes) a song, or pauses it; [release] also frees the player. */
    fun setMusicSelect(isPlay: Boolean, music: Music, release: Boolean) {
        // Set first, so that a preparation still running obeys this call.
        wantPlay = isPlay
        if (!isPlay) {
            if (prepared) player?.pause()
            if (release) {
                player?.release()
                player = null
                playing = null
            }
            pauseMusic.value = music
            return
        }
        selectMusic.value = music
        // The same song with a live player resumes, or starts later through onPrepared if it is
        // still preparing.
        if (player != null && playing?.audio == music.audio) {
            if (prepared) player?.start()
            return
        }
        player?.release()
        playing = music
        prepared = false
        player = MediaPlayer().also { p ->
            p.setOnPreparedListener {
                prepared = true
                // Starts only if no pause came in while preparing.
                if (wantPlay) it.start()
                musicLoadSuccess.value = music.name
            }
            p.setOnCompletionListener { pauseMusic.value = music }
            p.setOnErrorListener { _, _, _ ->
                pauseMusic.value = music
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            try {
                p.setDataSource(music.audio)
                p.prepareAsync()
            } catch (e: Exception) {
                // A source that cannot be set or prepared is reported as paused.
                pauseMusic.value = music
            }
        }
    }

    /** Hands the song on once it is a local file (downloading it first if needed). */
    fun useSelect(music: Music) {
        // Stops and frees the preview before the song is handed on.
        setMusicSelect(false, music, true)
        if (music.localFile) useMusic.value = music
        else downloadMusic2(music, { useMusic.value = it }) {}
    }

    fun downloadMusic(music: Music, tab: String, onDone: () -> Unit) {
        download(music, {
            // Setting the same list again makes observers redraw after completed has changed its
            // items in place.
            getListMusic(tab).let { list -> list.value?.let { list.value = it } }
            onDone()
        }) {}
    }

    fun downloadMusic2(music: Music, onDone: (Music) -> Unit, onFail: () -> Unit) {
        download(music, { path ->
            onDone(Music(music).apply {
                audio = path
                localFile = true
            })
        }, onFail)
    }

    private fun download(music: Music, onDone: (String) -> Unit, onFail: () -> Unit) {
        // Records the download's kind and name in shared AppConst fields.
        AppConst.current_type_download = "Music"
        AppConst.current_name_item_download = music.name ?: ""
        PhotorTool.createFolder(AppConst.FOLDER_TEMP_MUSIC)
        val path = AppConst.FOLDER_TEMP_MUSIC + music.fileName
        downloading.value = true
        progress.value = 0f
        FileDownloader.getImpl().create(music.audio).setPath(path).setListener(object : FileDownloadListener() {
            override fun pending(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {}

            override fun progress(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
                // A total of 0 or less means the size is unknown, so the progress is left
                // unchanged. For example, 512 of 2048 bytes gives 25.
                if (totalBytes > 0) progress.value = soFarBytes * 100f / totalBytes
            }

            override fun completed(task: BaseDownloadTask?) {
                // Every listed copy of the song now plays from the file.
                listMusic.values.forEach { list ->
                    list.value?.filter { it.fileName == music.fileName }?.forEach {
                        it.audio = path
                        it.localFile = true
                    }
                }
                progress.value = 100f
                downloading.value = false
                onDone(path)
            }

            // Paused when the progress dialog is closed.
            override fun paused(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) = fail()

            override fun error(task: BaseDownloadTask?, e: Throwable?) {
                DialogDownloadDetail.instance.hideDialogConnect()
                fail()
            }

            override fun warn(task: BaseDownloadTask?) {}

            private fun fail() {
                // Removes the song from the adapter's set of songs being downloaded.
                MusicOnlineNewAdapter.musicDownLoading.remove(music)
                downloading.value = false
                onFail()
            }
        }).start()
    }

    /**
     * Frees the player when the view model goes away.
     */
    override fun onCleared() {
        player?.release()
        player = null
    }

    companion object {
        const val MODULE_MUSIC = "1"
        const val OFFLINE = "offline"
        private const val KEY_CATEGORY = "music_category"
        private const val KEY_FAVOURITE = "music_favourite"
    }
}
