package com.syneno.slideshow.common

import com.syneno.slideshow.R
import com.syneno.slideshow.models.GifTransition
import com.syneno.slideshow.models.ItemShare

object MyData {
    /** Extra transitions the gift box may hand out besides the server lists; none are bundled. */
    val listGifTranSpecial1 = ArrayList<GifTransition>()

    /** The save screen's share targets, in the order SaveFragment maps positions to apps. */
    fun getListShare() = listOf(
        ItemShare("Instagram", R.drawable.ic_share_instagram), ItemShare("IG Story", R.drawable.ic_share_instagram),
        ItemShare("Facebook", R.drawable.ic_share_facebook), ItemShare("Messenger", R.drawable.ic_share_messenger),
        ItemShare("FB Story", R.drawable.ic_share_facebook), ItemShare("TikTok", R.drawable.ic_share_tiktok),
        ItemShare("Gmail", R.drawable.ic_share_gmail), ItemShare("Twitter", R.drawable.ic_share_twitter),
        ItemShare("WhatsApp", R.drawable.ic_share_whatsapp), ItemShare("More", R.drawable.ic_share_more)
    )
}
