/*
 * Supplies a second fixed catalog of online app listings and opens the same LibStore2 store screen
 * with it, in the same way as GominStore. Unlike there, every address, icons included, is built by
 * getImagesUrl from the one BASE_URL folder.
 */
package ralretia.tech.libstore.store

import android.content.Context
import android.widget.FrameLayout

import ralretia.tech.libstore.LibStore2
import ralretia.tech.libstore.LibStore2Callback
import ralretia.tech.libstore.model.OnlineAppChild

object WeChoiceStore {

    /**
     * All icons and screenshots of this store live under this folder; the trailing slash is needed
     * because getImagesUrl adds none.
     */
    private const val BASE_URL = "https://assets-two.example/weather/appstore/"

    /**
     * Icons here are .png while screenshots are .jpg; each file name is used exactly as written,
     * so it must match the stored file name.
     */
    private val BIG_FONT = OnlineAppChild(
        getImagesUrl("ic_bigfont.png"),
        "Bigfont",
        "Easily change small font to big words",
        "bigfont.enlargefont.largerfont.changefontsize",
        listOf(
            getImagesUrl("bg_bigfont_1.jpg"),
            getImagesUrl("bg_bigfont_2.jpg"),
            getImagesUrl("bg_bigfont_3.jpg")
        )
    )

    private val RING_TONE = OnlineAppChild(
        getImagesUrl("ic_ringtone.png"),
        "Android Ringtone",
        "100+ Ringtones for your phone for free",
        "com.free.ringtones.best.ringtone.app",
        listOf(
            getImagesUrl("bg_ringtone_1.jpg"),
            getImagesUrl("bg_ringtone_2.jpg"),
            getImagesUrl("bg_ringtone_3.jpg")
        )
    )

    private val WEATHER_FORECAST = OnlineAppChild(
        getImagesUrl("ic_weather.png"),
        "Weather Forecast",
        "The most accurate weather app",
        "weatherapp.weatherradar.weather.forecast",
        listOf(
            getImagesUrl("bg_weather_1.jpg"),
            getImagesUrl("bg_weather_2.jpg"),
            getImagesUrl("bg_weather_3.jpg")
        )
    )

    private val SOUND_CUT = OnlineAppChild(
        getImagesUrl("ic_soundcut.png"),
        "Sound Editor",
        "Easily to cut and merge audio by 1 tap",
        "com.ringtone.maker.mp3cutter.audio.editor",
        listOf(
            getImagesUrl("bg_sound_cut_1.jpg"),
            getImagesUrl("bg_sound_cut_2.jpg"),
            getImagesUrl("bg_sound_cut_3.jpg")
        )
    )

    /**
     * This entry's screenshots are .png, unlike the other entries' .jpg ones.
     */
    private val ALARM_CLOCK = OnlineAppChild(
        getImagesUrl("ic_alarm.png"),
        "Alarm Clock",
        "Helps you be on time with interesting features for free",
        "com.time.alarm.clock.alarmclock",
        listOf(
            getImagesUrl("bg_alarm_1.png"),
            getImagesUrl("bg_alarm_2.png"),
            getImagesUrl("bg_alarm_3.png")
        )
    )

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
     * For ic_alarm.png this returns BASE_URL immediately followed by ic_alarm.png.
     */
    private fun getImagesUrl(path: String): String {
        return BASE_URL.plus(path)
    }

    /**
     * Builds a new list of the five shared entries on each call; its order is the order passed to
     * LibStore2.showStore.
     */
    private fun getListApp(): List<OnlineAppChild> {
        return listOf(
            BIG_FONT,
            RING_TONE,
            WEATHER_FORECAST,
            SOUND_CUT,
            ALARM_CLOCK
        )
    }

}
