/*
 * Binds a list of songs to rows whose labels and click handlers depend on three shared companion
 * values: the song being played, whether playback is on, and the songs being downloaded. Each bind
 * works out the play and favourite labels by matching songs with isSameSong, so copies of one song
 * from different lists show the same state. A tap first changes the shared state, then reports the
 * song and its current adapter position to the Interaction. Playback, downloads and favourite
 * storage are left to the host.
 */
package com.syneno.slideshow.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syneno.slideshow.R
import com.syneno.slideshow.models.music.Music

/** Song rows: play/pause, download, favourite, details and use. */
class MusicOnlineNewAdapter(private val interaction: Interaction) :
    RecyclerView.Adapter<MusicOnlineNewAdapter.Holder>() {
    private var items: List<Music> = emptyList()
    var nameMusicLoadSuccess: String? = null
    var myListFavorite: List<Music> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    fun submitList(list: List<Music>) {
        items = list
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_music_online, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // isFavourite is rewritten from myListFavorite on every bind, so a toggle made by the
        // favourite button survives a rebind only if the host's onFavourite updates that list.
        item.isFavourite = myListFavorite.any { isSameSong(it, item) }
        val playing = isPlay && musicPlay?.let { isSameSong(it, item) } == true
        holder.name.text = item.name
        holder.artist.text = item.artist ?: ""
        // Example: with musicPlay set to this song and isPlay true, the label reads loading until
        // nameMusicLoadSuccess equals the song's name, then pause; every row whose song is not the
        // playing one reads play.
        holder.play.setText(
            if (!playing) R.string.music_play
            else if (nameMusicLoadSuccess == item.name) R.string.music_pause else R.string.music_loading
        )
        holder.download.visibility = if (item.localFile) View.GONE else View.VISIBLE
        holder.favourite.setText(if (item.isFavourite) R.string.music_favourite_on else R.string.music_favourite_off)
        // playing is captured at bind time; each play tap calls notifyDataSetChanged, so every row
        // rebinds with the new shared state, including the row that was playing before.
        holder.play.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (playing) {
                isPlay = false
                interaction.onPause(pos, item)
            } else {
                musicPlay = item
                isPlay = true
                interaction.onSelected(pos, item)
            }
            notifyDataSetChanged()
        }
        holder.download.setOnClickListener {
            // A song already downloading ignores further taps
            if (musicDownLoading.add(item)) interaction.onDownload(holder.bindingAdapterPosition, item)
        }
        holder.favourite.setOnClickListener {
            item.isFavourite = !item.isFavourite
            interaction.onFavourite(holder.bindingAdapterPosition, item)
            notifyItemChanged(holder.bindingAdapterPosition)
        }
        holder.more.setOnClickListener { interaction.onSeeMore(holder.bindingAdapterPosition, item) }
        holder.use.setOnClickListener { interaction.onUse(holder.bindingAdapterPosition, item) }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_music_name)
        val artist: TextView = view.findViewById(R.id.tv_music_artist)
        val play: TextView = view.findViewById(R.id.tv_music_play)
        val download: TextView = view.findViewById(R.id.tv_music_download)
        val favourite: TextView = view.findViewById(R.id.tv_music_favourite)
        val more: TextView = view.findViewById(R.id.tv_music_more)
        val use: TextView = view.findViewById(R.id.tv_music_use)
    }

    interface Interaction {
        fun onSelected(position: Int, item: Music)
        fun onPause(position: Int, item: Music)
        fun onDownload(position: Int, item: Music)
        fun onFavourite(position: Int, item: Music)
        fun onSeeMore(position: Int, item: Music)
        fun onUse(position: Int, item: Music)
    }

    /**
     * These values live in the companion, so every adapter instance and every rebind sees the same
     * playing song and the same download set.
     */
    companion object {
        var musicPlay: Music? = null
        var isPlay = false
        val musicDownLoading: MutableCollection<Music> = HashSet()

        /** Copies of one song (downloaded, favourite) share its name and category. */
        fun isSameSong(a: Music, b: Music) = a.name == b.name && a.parentId == b.parentId
    }
}
