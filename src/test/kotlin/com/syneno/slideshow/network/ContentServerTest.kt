/*
 * Checks that the app's network paths reach ContentServer: template categories and items, the
 * Retrofit base URL, template downloads, and the home banners, plus the offline fallback. setUp
 * calls startStandIn before every test. Results arrive through callbacks, so each one is awaited
 * with pumpUntil and its boolean result is asserted. homeBanners is shared by the two banner
 * tests, which open the app on HomeFragment and read the slider's adapter.
 */
package com.syneno.slideshow.network

import android.Manifest
import android.net.ConnectivityManager
import com.gun0912.tedpermission.TedPermissionActivity
import com.syneno.slideshow.R
import com.syneno.slideshow.adapter.BannerImageAdapter
import com.syneno.slideshow.fragment.home.HomeFragment
import com.syneno.slideshow.interfaces.model.BannerCategory
import com.syneno.slideshow.template.AllTemplateFragment
import com.youth.banner.Banner
import com.liulishuo.filedownloader.FileDownloader
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.enumm.TEMPLATE_TAG
import com.syneno.slideshow.models.template.CategoryTemplate
import com.syneno.slideshow.models.template.TemplateNewModel
import com.syneno.slideshow.utils.TemplateUtils
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import standin.ContentServer

@RunWith(RobolectricTestRunner::class)
class ContentServerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = startStandIn()

    @Test
    fun templateCategoriesAndItemsComeFromTheStandIn() {
        var categories: List<CategoryTemplate>? = null
        TemplateUtils().getCategoryTemplate { categories = it }
        assertTrue(pumpUntil { categories != null })
        // The whole list is compared, so an extra or missing category fails.
        assertEquals(listOf(CategoryTemplate("51", "Birthday")), categories)

        var templates: List<TemplateNewModel>? = null
        // Templates are requested for the category returned by the first call.
        TemplateUtils().getTemplate(categories!![0]) { templates = it }
        assertTrue(pumpUntil { templates != null })
        // single() fails on zero or on several templates.
        val party = templates!!.single()
        assertEquals("https://${ContentServer.host}/files/template/party.json", party.templateUrl)
        assertEquals(listOf("image_bg"), party.listImageConstant)
        assertEquals(TEMPLATE_TAG.HOT, party.templateTag)
        assertEquals(false, party.isPro)
    }

    @Test
    fun oneSettingPointsRetrofitAtTheServer() {
        // Two calls return two base URLs, so getRetrofitVer2 reads SERVER_PROPERTY on each call
        // rather than caching the first result.
        assertEquals("https://${ContentServer.host}/api/", RetrofitInstance.getRetrofitVer2().baseUrl().toString())
        System.clearProperty(RetrofitInstance.SERVER_PROPERTY)
        // Only built, never called: the default is the address the app names.
        assertEquals("http://203.0.113.10/gysbo8/api/v2/public/", RetrofitInstance.getRetrofitVer2().baseUrl().toString())
        // ContentServer is started again after the property was cleared above.
        ContentServer.start()
    }

    @Test
    fun templateDownloadLandsInItsFolderWithProgress() {
        // The downloader library must be set up with a context before any download runs.
        FileDownloader.setup(app)
        // Deleted first so a file left by an earlier run cannot satisfy the assertions.
        val target = File(AppConst.FOLDER_TEMPLATE + "Party.json").apply { delete() }
        val template = TemplateNewModel(coreName = "Party", templateUrl = "https://${ContentServer.host}/files/template/party.json")
        var progress = 0L
        var done: TemplateNewModel? = null
        TemplateUtils().downLoadTemplate(template, object : TemplateUtils.DownLoadTemplateCallback {
            // Keeps only the latest byte count reported.
            override fun progress(download: Long, total: Long) { progress = download }
            override fun complete(model: TemplateNewModel) { done = model }
        })
        assertTrue(pumpUntil { done != null })
        assertEquals(target.path, done!!.templatePath)
        assertTrue(done!!.isLocalFile)
        // The file name comes from coreName plus ".json", and the content must be the served
        // template.
        assertTrue(target.readText().contains("\"nm\":\"Party\""))
        // The last progress report must equal the final file size.
        assertEquals(target.length(), progress)
    }

    @Test
    fun aMissingFileReachesTheErrorPath() {
        FileDownloader.setup(app)
        val template = TemplateNewModel(coreName = "Gone", templateUrl = "https://${ContentServer.host}/files/template/gone.json")
        var failed = false
        TemplateUtils().downLoadTemplate(template, object : TemplateUtils.DownLoadTemplateCallback {
            override fun error() { failed = true }
        })
        // A URL the server does not serve must reach error().
        assertTrue(pumpUntil { failed })
        // No partial file may remain.
        assertTrue(!File(AppConst.FOLDER_TEMPLATE + "Gone.json").exists())
    }

    private fun homeBanners(): Pair<com.syneno.slideshow.activity.MainActivity, BannerImageAdapter> {
        val activity = openApp(HomeFragment::class.java)
        val banner = activity.findViewById<Banner<BannerCategory, BannerImageAdapter>>(R.id.img_home_slide)
        // The adapter is set asynchronously, after the banner data loads.
        assertTrue(pumpUntil { banner.adapter != null })
        return activity to banner.adapter as BannerImageAdapter
    }

    @Test
    fun bannersFromTheServerFillHomesSliderAndATapRoutesByItsField() {
        // Storage permissions are granted so the tap below is not held up by them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val (activity, adapter) = homeBanners()
        // Every banner's icon, up to its first colon, must match, which ties the slider's images
        // to the server's answer.
        assertEquals(listOf("127.0.0.1", "127.0.0.1"), (0 until adapter.realCount).map { adapter.getData(it).icon!!.substringBefore(':') })
        // the tap is refused in the first 5 s of uptime (canTouch5000); a device is always past that
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        // The click listener is invoked directly with the first banner, bypassing the slider's
        // touch handling.
        adapter.onClickItemListener(adapter.getData(0))
        // The next started activity is launched only if it is TedPermissionActivity, so its
        // permission flow can finish and let the route continue; any other start is ignored.
        shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == TedPermissionActivity::class.java.name }
            ?.let { Robolectric.buildActivity(TedPermissionActivity::class.java, it).setup() }
        assertTrue(pumpUntil { activity.top is AllTemplateFragment })
    }

    @Test
    fun offlineTheSliderShowsTheThreeBundledBanners() {
        // A null active network makes the app treat the device as offline.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val (_, adapter) = homeBanners()
        // The bundled banners keep their raw resource ids in category_id.
        assertEquals(listOf(R.raw.bn1_valentine, R.raw.bn2_valentine, R.raw.bn3_valentine), (0 until adapter.realCount).map { adapter.getData(it).category_id })
    }
}
