/*
 * Shows one category's templates in a two-column grid, and tapping a card posts an EventBusData
 * with the category and the card's position. Loading runs in two steps. MusicViewModel first
 * fetches all online songs, then TemplateViewModel fetches the category's templates and matches
 * each one to a song. The result replaces the fragment's list, hides the progress bar and redraws
 * the grid.
 */
package com.syneno.slideshow.template.pager

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.syneno.slideshow.R
import com.syneno.slideshow.common.gone
import com.syneno.slideshow.enumm.TEMPLATE_TAG
import com.syneno.slideshow.models.template.CategoryTemplate
import com.syneno.slideshow.models.template.TemplateNewModel
import com.syneno.slideshow.viewmodel.MusicViewModel
import com.syneno.slideshow.viewmodel.TemplateViewModel
import org.greenrobot.eventbus.EventBus

/** The templates of one category; a tap posts EventBusData. */
class TemplatePageFragment(private val category: CategoryTemplate = CategoryTemplate()) : Fragment() {
    /**
     * Backs the adapter. It is only replaced as a whole when the template load completes.
     */
    private val list = mutableListOf<TemplateNewModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_template_page, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rcv = view.findViewById<RecyclerView>(R.id.rcvTemplate)
        rcv.layoutManager = GridLayoutManager(context, 2)
        rcv.adapter = TemplateAdapter()
        val activity = requireActivity()
        // Both view models are scoped to the activity, so every page shares one instance of each.
        // The song list is fetched before the templates so that each template can be given its
        // song.
        ViewModelProvider(activity)[MusicViewModel::class.java].getAllMusicOnline { listMusic ->
            ViewModelProvider(activity)[TemplateViewModel::class.java].getTemplate(category, listMusic) {
                // Clearing before adding keeps a repeated load from doubling the list.
                list.clear()
                list.addAll(it)
                // The view is looked up again at this point rather than captured, so the progress
                // bar is only hidden while the fragment still has a view.
                this.view?.findViewById<ProgressBar>(R.id.progressTemplate)?.gone()
                rcv.adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Reads the fragment's list directly, so notifyDataSetChanged is the only way it learns of new
     * data.
     */
    private inner class TemplateAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_template, parent, false)
        ) {}

        override fun getItemCount() = list.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = list[position]
            val view = holder.itemView
            view.findViewById<TextView>(R.id.tvTemplateName).text = item.name
            view.findViewById<TextView>(R.id.tvTemplateTag).apply {
                text = item.templateTag.name
                // A template tagged NONE shows no tag label; any other tag shows its enum name.
                visibility = if (item.templateTag == TEMPLATE_TAG.NONE) View.GONE else View.VISIBLE
            }
            view.findViewById<ImageView>(R.id.imvTemplatePro).visibility = if (item.isPro) View.VISIBLE else View.GONE
            Glide.with(view).load(item.previewImage).into(view.findViewById(R.id.imvTemplatePreview))
            view.setOnClickListener {
                // The position is read when the tap happens, not when the card is bound, so it
                // follows later changes to the list. Subscribers receive the category object
                // together with that index into its templates.
                EventBus.getDefault().post(EventBusData(category, holder.bindingAdapterPosition))
            }
        }
    }
}
