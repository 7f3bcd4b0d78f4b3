/*
 * Fills a FrameLayout supplied by the host with a vertical list of apps. Each row also holds a
 * horizontal list of image URLs. showStore clears the container, inflates the store layout into it
 * and gives its list an AppAdapter. Each bound row then builds its own ImageAdapter for that app's
 * images. Taps on a row or on its install button go back to the host through LibStore2Callback.
 * The two preview resources are placeholders shown while Glide loads each icon or image.
 */
package ralretia.tech.libstore

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import ralretia.tech.libstore.model.OnlineAppChild

/** Builds the store inside the host's container: one card per app with icon, name, description and images. */
object LibStore2 {
    fun showStore(
        context: Context,
        layoutContainer: FrameLayout,
        previewIcon: Int,
        previewImage: Int,
        apps: List<OnlineAppChild>,
        interaction: LibStore2Callback
    ) {
        // Clearing first lets showStore run again on the same container without stacking a second
        // store over the first.
        layoutContainer.removeAllViews()
        // attachToRoot is true, so inflate returns the container itself, and findViewById searches
        // the store layout just added to it.
        val list = LayoutInflater.from(context).inflate(R.layout.libstore_store, layoutContainer, true)
            .findViewById<RecyclerView>(R.id.rv_store)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = AppAdapter(apps, previewIcon, previewImage, interaction)
    }

    private class AppAdapter(
        val apps: List<OnlineAppChild>,
        val previewIcon: Int,
        val previewImage: Int,
        val interaction: LibStore2Callback
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = apps.size

        /**
         * Holders keep no view fields, so onBindViewHolder looks every view up again from
         * itemView.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.libstore_item_app, parent, false)
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val app = apps[position]
            val view = holder.itemView
            Glide.with(view).load(app.appIcon).placeholder(previewIcon).into(view.findViewById(R.id.iv_app_icon))
            view.findViewById<TextView>(R.id.tv_app_name).text = app.appName
            view.findViewById<TextView>(R.id.tv_app_describe).text = app.appDescribe
            // A new layout manager and a new ImageAdapter are set on each bind, so a recycled row
            // never keeps the images of the app it showed before.
            view.findViewById<RecyclerView>(R.id.rv_app_images).apply {
                layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
                adapter = ImageAdapter(app.listImages, previewImage)
            }
            // The whole row and the install button report the same app, so the host cannot tell
            // which one was tapped.
            view.setOnClickListener { interaction.onClickApp(app) }
            view.findViewById<View>(R.id.btn_app_install).setOnClickListener { interaction.onClickApp(app) }
        }
    }

    private class ImageAdapter(val images: List<String>, val previewImage: Int) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = images.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_app_image, parent, false)
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Each URL in images is one horizontal tile, so an empty list gives an empty strip.
            Glide.with(holder.itemView).load(images[position]).placeholder(previewImage)
                .into(holder.itemView.findViewById<ImageView>(R.id.ivAppImage))
        }
    }
}
