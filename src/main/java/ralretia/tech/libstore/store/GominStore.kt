/*
 * Supplies a fixed catalog of online app listings and opens the shared store screen with it. Each
 * listing is an OnlineAppChild built once, when the object is first used, from image file names
 * that getImagesIcon and getImagesUrl turn into full addresses. showStore only forwards its
 * arguments to LibStore2.showStore together with the list from getListApp, so what that screen
 * shows and how it reacts is decided there and in the LibStore2Callback the caller passes.
 */
package ralretia.tech.libstore.store

import android.content.Context
import android.widget.FrameLayout

import ralretia.tech.libstore.LibStore2
import ralretia.tech.libstore.LibStore2Callback
import ralretia.tech.libstore.model.OnlineAppChild

object GominStore {

    /**
     * Screenshot folder; getImagesUrl appends file names without adding a separator, so the
     * trailing slash is required. As a const it is inlined, so the entries below can use it
     * regardless of declaration order.
     */
    private const val BASE_URL = "https://assets-one.example/qrcode/appstore/"

    /**
     * The icon comes from the separate icon folder via getImagesIcon, while the three screenshots
     * come from BASE_URL.
     */
    private val REVERSE_VIDEO = OnlineAppChild(
        getImagesIcon("ic_reverse.jpg"),
        "Reverse Video",
        "Bring magic to your video with reverse effect",
        "com.example.rewind.reverse.video.magic",
        listOf(
            getImagesUrl("bg_reverse_1.jpg"),
            getImagesUrl("bg_reverse_2.jpg"),
            getImagesUrl("bg_reverse_3.jpg")
        )
    )

    private val SLIDE_SHOW = OnlineAppChild(
        getImagesIcon("ic_music_video_maker.jpg"),
        "Music Video Maker",
        "Create amazing video with music and photos",
        "com.example.slideshowmaker.videoeditor.videomaker.musicvideo",
        listOf(
            getImagesUrl("bg_music_1.jpg"),
            getImagesUrl("bg_music_2.jpg"),
            getImagesUrl("bg_music_3.jpg")
        )
    )

    private val WIFI_HOTSPOT = OnlineAppChild(
        getImagesIcon("ic_wifi_hotspot.jpg"),
        "Wifi Hotspot",
        "Easily create with hotspot & net share",
        "com.example.portable.wifi.hotspot",
        listOf(
            getImagesUrl("bg_wifi_hotspot_1.jpg"),
            getImagesUrl("bg_wifi_hotspot_2.jpg"),
            getImagesUrl("bg_wifi_hotspot_3.jpg")
        )
    )

    private val WIFI_TESTER = OnlineAppChild(
        getImagesIcon("ic_wifi_tester.jpg"),
        "Wifi Tester",
        "Check the internet speed in second!",
        "com.example.speedtest.network.speedcheck.internet",
        listOf(
            getImagesUrl("bg_wifi_test_1.jpg"),
            getImagesUrl("bg_wifi_test_2.jpg"),
            getImagesUrl("bg_wifi_test_3.jpg")
        )
    )

    private val BLUR_PHOTO = OnlineAppChild(
        getImagesIcon("ic_erase_photo.jpg"),
        "Eraser Photo Editor",
        "Cut image and erase background easily",
        "com.example.photo.cut.paste.background.editor",
        listOf(
            getImagesUrl("bg_erase_1.jpg"),
            getImagesUrl("bg_erase_2.jpg"),
            getImagesUrl("bg_erase_3.jpg")
        )
    )

    private val DECISION_ROULETTE = OnlineAppChild(
        getImagesIcon("ic_wheel.jpg"),
        "Decision Roulette",
        "Spin wheel to make decision easier",
        "com.example.spinthewheel.decisionapp.luckywheel",
        listOf(
            getImagesUrl("bg_wheel_1.jpg"),
            getImagesUrl("bg_wheel_2.jpg"),
            getImagesUrl("bg_wheel_3.jpg")
        )
    )

    private val MOVI_PLAYER = OnlineAppChild(
        getImagesIcon("ic_movi.jpg"),
        "Movi Player",
        "Supports all video formats and HD, 4k video",
        "com.video.player.mediaplayer.playvideo.hd",
        listOf(
            getImagesUrl("bg_movi_1.jpg"),
            getImagesUrl("bg_movi_2.jpg"),
            getImagesUrl("bg_movi_3.jpg")
        )
    )

    /**
     * Calls getListApp each time; the list is new but its entries are the same shared instances.
     */
    fun showStore(
        context: Context,
        layoutContainer: FrameLayout,
        previewIcon: Int,
        previewImage: Int,
        interaction: LibStore2Callback
    ) {
        LibStore2.showStore(
            context,
            layoutContainer,
            previewIcon,
            previewImage,
            getListApp(),
            interaction
        )
    }

    /**
     * The order of this list is the order handed to LibStore2.showStore.
     */
    private fun getListApp(): List<OnlineAppChild> {
        return listOf(
            REVERSE_VIDEO,
            SLIDE_SHOW,
            WIFI_HOTSPOT,
            BLUR_PHOTO,
            DECISION_ROULETTE,
            MOVI_PLAYER
        )
    }

    /**
     * Plain concatenation: for bg_reverse_1.jpg the result is BASE_URL with bg_reverse_1.jpg
     * appended; no escaping or validation is done.
     */
    private fun getImagesUrl(path: String): String {
        return BASE_URL.plus(path)
    }

    /**
     * Uses its own folder literal rather than BASE_URL, so icon and screenshot locations change
     * independently.
     */
    private fun getImagesIcon(path: String): String {
        return "https://assets-one.example/qrcode/appstore_icon/".plus(path)
    }

}
