/*
 * Fills layout_store with the store from GominStore.showStore, passing two drawables as its
 * preview icon and image, and adds a back button. When the store reports a tapped app,
 * PhotorTool.openMarket gets that app's package name. The back button and system back both go
 * through onBackPressedSupport, which calls popOrGoHome.
 */
package com.syneno.slideshow.fragment.store

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.syneno.slideshow.R
import com.syneno.slideshow.fragment.MySupportFragment
import com.syneno.slideshow.fragment.home.popOrGoHome
import com.syneno.slideshow.java.PhotorTool
import ralretia.tech.libstore.LibStore2Callback
import ralretia.tech.libstore.model.OnlineAppChild
import ralretia.tech.libstore.store.GominStore

/** More apps: the maker's apps through the libstore; a tap opens the app's market page. */
class StoreFragment : MySupportFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_store, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.btn_back).setOnClickListener { onBackPressedSupport() }
        GominStore.showStore(requireContext(), view.findViewById(R.id.layout_store), R.drawable.store_preview_icon,
            R.drawable.store_preview_image, object : LibStore2Callback {
                override fun onClickApp(app: OnlineAppChild) {
                    // requireContext throws if a tap arrives after the fragment has detached.
                    PhotorTool.openMarket(requireContext(), app.packageName)
                }
            })
    }

    override fun onBackPressedSupport(): Boolean {
        popOrGoHome()
        // Returning true marks the press as handled, so nothing else acts on it.
        return true
    }
}
