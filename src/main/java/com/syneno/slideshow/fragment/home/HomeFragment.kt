/*
 * Runs the home screen: it sends a pending notification event to its target screen, wires the home
 * buttons and the banner slider to navigation, and runs the gift dialog. Several paths first ask
 * for storage permission through TedPermission, then hand a new fragment to start. Banners come
 * from MainViewModel when a network is available, otherwise from three bundled images, and are
 * added to listBanner before initSlideView builds the slider. saveBitmap fills listPath with three
 * sample image paths, and that list is what every MainFragment opened here receives. onCreate must
 * run before onViewCreated, because clickGift uses the view models and dialogGif that onCreate
 * creates.
 */
package com.syneno.slideshow.fragment.home

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders

import com.adconfigonline.AdHolderOnline
import com.adconfigonline.admob.ads.AdmobNative
import com.adconfigonline.untils.Constants
import com.facebook.shimmer.ShimmerFrameLayout
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.TedPermission
import com.orhanobut.hawk.Hawk
import com.syneno.slideshow.R
import com.syneno.slideshow.adapter.BannerImageAdapter
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.common.gone
import com.syneno.slideshow.common.show
import com.syneno.slideshow.common.MyData
import com.syneno.slideshow.customView.autoTextSize.AutofitTextView
import com.syneno.slideshow.dialog.DialogRandomThemeDetail
import com.syneno.slideshow.enumm.TYPE_CATEGORY_XMAT
import com.syneno.slideshow.enumm.TYPE_ITEM_UNLOCK
import com.syneno.slideshow.fragment.MySupportFragment
import com.syneno.slideshow.fragment.background.BackgroundFragment
import com.syneno.slideshow.fragment.gallery.GalleryFragment
import com.syneno.slideshow.fragment.main.MainFragment
import com.syneno.slideshow.fragment.premium.PremiumFragment
import com.syneno.slideshow.fragment.premium.PremiumFragmentManage
import com.syneno.slideshow.fragment.setting.SettingFragment
import com.syneno.slideshow.fragment.store.StoreFragment
import com.syneno.slideshow.interfaces.banner.ApiHelper
import com.syneno.slideshow.interfaces.banner.MainViewModel
import com.syneno.slideshow.interfaces.banner.RetrofitBuilder
import com.syneno.slideshow.interfaces.banner.Status
import com.syneno.slideshow.interfaces.banner.ViewModelFactory
import com.syneno.slideshow.interfaces.model.BannerCategory
import com.syneno.slideshow.java.PhotorTool
import com.syneno.slideshow.models.ItemRewardModel
import com.syneno.slideshow.template.AllTemplateFragment
import com.syneno.slideshow.utils.PrefUtils
import com.syneno.slideshow.utils.ViewUtils
import com.syneno.slideshow.viewmodel.GifThemeViewModel
import com.syneno.slideshow.viewmodel.GifTransitionViewModel
import com.syneno.slideshow.viewmodel.MusicViewModel
import com.youth.banner.Banner
import com.youth.banner.indicator.CircleIndicator
import com.yy.mobile.rollingtextview.RollingTextView

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeFragment : HomeFragmentBase() {
    /**
     * lateinit, so anything touching it must run after onCreate; clickGift swaps in a fresh
     * instance on every tap.
     */
    private lateinit var dialogGif: DialogRandomThemeDetail

    companion object {
        /**
         * Lives in the companion, so it outlives any one HomeFragment instance. It is set just
         * before BackgroundFragment opens: NONE from the slideshow button, THEMES or TRANSITION
         * from the gift dialog.
         */
        var typeCategory: TYPE_CATEGORY_XMAT = TYPE_CATEGORY_XMAT.NONE
    }

    /**
     * Set to true by every onViewCreated branch that opens a screen for a notification event, and
     * by the giftbox branch for non-premium users.
     */
    var isComeFromNotification = false
    private lateinit var viewModel: MainViewModel
    /**
     * Main-looper handler, so the runnables countDown posts on it may touch views.
     */
    val handle = Handler(Looper.getMainLooper())
    /**
     * Stays null unless showAds ran, which happens only for non-premium users with a connection;
     * onHiddenChanged relies on the safe call.
     */
    private var admobNative: AdmobNative? = null
    /**
     * The string countDown builds has no zero padding, for example a minute of 7 rather than 07.
     * SimpleDateFormat still parses it, because its numeric fields accept fewer digits than the
     * pattern letters.
     */
    private val DATE_FORMAT2 = "yyyy-MM-dd HH:mm:ss"
    /**
     * Filled by setupObservers; the isEmpty check there stops a second LiveData emission from
     * adding the banners twice.
     */
    var listBanner = arrayListOf<BannerCategory>()
    /**
     * Paths of the three sample images, in the order 1, 2, 3. On first run the coroutine in
     * saveBitmap adds them later, on the main thread.
     */
    val listPath = arrayListOf<String>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // clickGift replaces it on each tap, adds lists to it and shows it.
        dialogGif = DialogRandomThemeDetail(context, activity)
        // Scoped to the activity, so other fragments that ask the same activity's provider get
        // these same instances and their loaded data.
        gifTransitionViewModel = ViewModelProvider(activity as FragmentActivity)[GifTransitionViewModel::class.java]
        gifThemViewModel = ViewModelProvider(activity as FragmentActivity)[GifThemeViewModel::class.java]
        musicViewModel = ViewModelProvider(activity as FragmentActivity)[MusicViewModel::class.java]
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Cleared on every fresh home view.
        AppConst.popToHome = false
        setCurrentScreen("Home2_View")
        // AppConst.event picks a screen to open right away. A value that matches no branch leaves
        // just the normal home setup below.
        when (AppConst.event) {
            "Slideshow_Filter", "Slideshow_Themes", "Slideshow_Watermark", "Slideshow_Music", "Slideshow_Transition" -> {
                isComeFromNotification = true
                start(MainFragment(listPath))
            }

            "IAP_Show" -> {
                AppConst.typeEvent = "Noti_IAP"
                start(PremiumFragmentManage.getPremiumFragment())
            }

            "Setting_dialogcheckupdate", "Policy_Update" -> {
                MySupportFragment.isShowIap = false
                isComeFromNotification = true
                start(SettingFragment())
            }

            "Template_New", "Template_valentine", "Template_beat", "Template_lyrics", "Template_Trendy", "Template_Special Event", "Template_Basic" -> {
                isComeFromNotification = true
                start(AllTemplateFragment())
            }

            "Home_giftbox" -> {
                if (!AppConst.isPREMIUM) {
                    isComeFromNotification = true
                    // clickGift is delayed until the first ON_RESUME, so its dialog and
                    // viewLifecycleOwner observers start on a resumed fragment. The observer
                    // removes itself first, so the gift dialog opens once, not on every later
                    // resume.
                    lifecycle.addObserver(object : LifecycleEventObserver {
                        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                            if (event == Lifecycle.Event.ON_RESUME) {
                                lifecycle.removeObserver(this)
                                clickGift()
                            }
                        }
                    })
                }
            }
        }
        // Order matters here: initView and initAction need the inflated view, and setupViewModel
        // must assign the lateinit viewModel before setupObservers reads it.
        vlogger("Home2_Show")
        initView()
        initAction()
        setupViewModel()
        setupObservers()
        saveBitmap()
    }

    private fun showDialogCountDown() {
        val inflater = LayoutInflater.from(activity)
        val dialogView = inflater.inflate(R.layout.dialog_count_down_home, null)
        // setCancelable(false) makes the close and buy buttons the only ways out of this dialog.
        val alertDialog =
            AlertDialog.Builder(activity).setView(dialogView).setCancelable(false)
                .create()
        // A transparent window lets the shape drawn by the layout show instead of the default
        // dialog box.
        alertDialog.window?.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        )
        // The ticker starts before show(). Its first run is posted with zero delay, so the digits
        // fill in on the next main-loop pass.
        countDown(dialogView)
        if (!alertDialog.isShowing) {
            alertDialog.show()
        }
        val close = dialogView.findViewById<ImageView>(R.id.ivCloseBlackFriday1)
        dialogView.findViewById<TextView>(R.id.ivBuyNowDialogBlackFriday1).setOnClickListener {
            alertDialog.dismiss()
            start(PremiumFragmentManage.getPremiumFragment())
        }
        close.setOnClickListener {
            alertDialog.dismiss()
        }
    }

    /**
     * Saves a target three days ahead into PrefUtils, field by field, unless isCounDown says a
     * countdown is already set. Any exception is swallowed, so a failure stays silent.
     */
    fun saveTimeEvent() {
        if (context != null) {
            try {
                if (!PrefUtils.isCounDown(context)) {
                    // eventDate() is called again for each field, so each field reads the clock
                    // separately.
                    PrefUtils.setYear(context, eventDate().year);
                    PrefUtils.setMonth(context, eventDate().monthValue);
                    PrefUtils.setDay(context, eventDate().dayOfMonth);
                    PrefUtils.setHour(context, eventDate().hour);
                    PrefUtils.setMinute(context, eventDate().minute);
                }
            } catch (e: Exception) {
            }
        }
    }

    fun eventDate(): LocalDateTime {
        return LocalDateTime.now().plusDays(3);
    }

    /**
     * Reads the local date-time in the device's default zone and turns it into epoch milliseconds.
     */
    fun LocalDateTime.getMillis(): Long {
        return ZonedDateTime.of(this, ZoneId.systemDefault()).toInstant()
            .toEpochMilli();
    }

    private fun countDown(v: View) {
        // Rebuilds the saved target from PrefUtils in the form year-month-day hour:minute:00,
        // which DATE_FORMAT2 then parses.
        val date = "${PrefUtils.getYear(context)}-${PrefUtils.getMonth(context)}-${
            PrefUtils.getDay(
                context
            )
        } ${PrefUtils.getHour(context)}:${PrefUtils.getMinute(context)}:00"
        val sdf = SimpleDateFormat(DATE_FORMAT2)
        val targetDate = sdf.parse(date)
        // Self-reposting runnable: each run draws the remaining time, then schedules itself again
        // one second later.
        handle.postDelayed(object : Runnable {
            override fun run() {
                val currentDate = Date()
                val diff = targetDate!!.time - currentDate.time
                // For diff = 3,723,000 ms: 3,723,000 / 3,600,000 = 1 hour; 3,723,000 / 60,000 =
                // 62, and 62 % 60 = 2 minutes; 3,723 % 60 = 3 seconds. Hours are not taken modulo
                // 24, so three days shows as 72.
                val diffHours = diff / (60 * 60 * 1000)
                val diffMin = diff / (60 * 1000) % 60
                val diffSeconds = diff / 1000 % 60

                // At the second when all three parts are zero, saveTimeEvent runs and the digits
                // are not redrawn on that tick.
                if (diffHours == 0L && diffMin == 0L && diffSeconds == 0L) {
                    saveTimeEvent()
                } else {
                    // Each unit is split across two rolling views, tens then ones. 47 minutes, for
                    // example, becomes "4" in tvMinute1 and "7" in tvMinute2.
                    v.findViewById<RollingTextView>(R.id.tvHour1).apply {
                        this.setAnimationDuration(400)
                        this.setLetterSpacingExtra(10)
                    }
                        .setText((diffHours / 10).toString())

                    v.findViewById<RollingTextView>(R.id.tvHour2).apply {
                        this.setAnimationDuration(400)
                        this.setLetterSpacingExtra(10)
                    }
                        .setText((diffHours % 10).toString())

                    v.findViewById<RollingTextView>(R.id.tvMinute1).apply {
                        this.setAnimationDuration(400)
                        this.setLetterSpacingExtra(10)
                    }
                        .setText((diffMin / 10).toString())

                    v.findViewById<RollingTextView>(R.id.tvMinute2).apply {
                        this.setAnimationDuration(400)
                        this.setLetterSpacingExtra(10)
                    }
                        .setText((diffMin % 10).toString())

                    v.findViewById<RollingTextView>(R.id.tvSecond1).apply {
                        this.setAnimationDuration(400)
                        this.setLetterSpacingExtra(10)
                    }
                        .setText((diffSeconds / 10).toString())

                    v.findViewById<RollingTextView>(R.id.tvSecond2).apply {
                        this.setAnimationDuration(400)
                        this.setLetterSpacingExtra(10)
                    }
                        .setText((diffSeconds % 10).toString())

                }
                // Reposted after either branch, so the loop keeps running until this handler's
                // callbacks are removed.
                handle.postDelayed(this, 1000)
            }
        }, 0)
    }

    private fun saveBitmap() {
        val wrapper = ContextWrapper(context)
        // getDir gives an app-private directory, created if it is missing; Android prefixes its
        // name with "app_".
        var file = wrapper.getDir("imageDir", Context.MODE_PRIVATE)
        val mypath1 = File(file, "profile1.jpg")
        val mypath2 = File(file, "profile2.jpg")
        val mypath3 = File(file, "profile3.jpg")
        // Only profile1.jpg is checked. If it exists, all three files are taken as already
        // written.
        if (!mypath1.exists()) {
            // Copy the bundled sample images to internal storage off the main thread, with the
            // resources taken now, while the fragment is attached.
            val resources = resources
            CoroutineScope(Dispatchers.IO).launch {
                val bitmap1 = BitmapFactory.decodeResource(resources, R.raw.s1)
                val bitmap2 = BitmapFactory.decodeResource(resources, R.raw.s2)
                val bitmap3 = BitmapFactory.decodeResource(resources, R.raw.s3)
                val path1 = saveToInternalStorage(bitmap1, mypath1)
                val path2 = saveToInternalStorage(bitmap2, mypath2)
                val path3 = saveToInternalStorage(bitmap3, mypath3)
                // Back on the main thread before touching listPath, which the rest of the fragment
                // also reads on the main thread.
                withContext(Dispatchers.Main) {
                    listPath.add(path1)
                    listPath.add(path2)
                    listPath.add(path3)
                }
            }
        } else {
            // Later runs add the paths at once, in the same 1, 2, 3 order.
            listPath.add(mypath1.absolutePath)
            listPath.add(mypath2.absolutePath)
            listPath.add(mypath3.absolutePath)
        }

    }

    /**
     * Writes the bitmap as JPEG at quality 100 over any existing file. Exceptions from opening,
     * writing or closing are only printed, and the absolute path is returned in every case.
     */
    private fun saveToInternalStorage(bitmapImage: Bitmap, mypath: File): String {
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(mypath)
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return mypath.absolutePath
    }

    private fun isNetworkAvailable(): Boolean {
        // Returns false when the fragment has no activity, when there is no active network, or
        // when that network is not connected.
        val cm = activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val netInfo = cm?.activeNetworkInfo
        return netInfo != null && netInfo.isConnected
    }

    private fun setupObservers() {
        if (this.isNetworkAvailable()) {
            // Observed with viewLifecycleOwner, so the observer goes away with the view. Only
            // SUCCESS is handled; loading and error emissions change nothing.
            viewModel.getBanners().observe(viewLifecycleOwner) {
                when (it.status) {
                    Status.SUCCESS -> {
                        // let is called on a nullable value, so a missing level anywhere in the
                        // response reaches the block as bn == null and is skipped.
                        it.data?.data?.data.let { bn ->
                            if (listBanner.isEmpty() && bn != null) {
                                listBanner.addAll(bn)
                                initSlideView(listBanner)
                            }
                        }
                    }

                    else -> {
                    }
                }
            }
        } else {
            if (listBanner.isEmpty()) {
                // Offline fallback: three local banners with ids 0 to 2 and raw images, and empty
                // fields everywhere else. Since those fields hold no link value, tapping these
                // banners does nothing in initSlideView's when.
                listBanner.clear()
                listBanner.add(BannerCategory(0, R.raw.bn1_valentine, 0, "", "", "", 0, 0, "", null))
                listBanner.add(BannerCategory(1, R.raw.bn2_valentine, 0, "", "", "", 0, 0, "", null))
                listBanner.add(BannerCategory(2, R.raw.bn3_valentine, 0, "", "", "", 0, 0, "", null))
            }
            // Runs even when listBanner already held entries, for example the network banners from
            // an earlier view of this fragment.
            initSlideView(listBanner)
        }
    }

    private fun setupViewModel() {
        // Scoped to this fragment, unlike the activity-scoped models in onCreate. The factory
        // supplies an ApiHelper built on the Retrofit service.
        viewModel = ViewModelProviders.of(
            this,
            ViewModelFactory(ApiHelper(RetrofitBuilder.apiService))
        ).get(MainViewModel::class.java)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // Called when this fragment is hidden or shown again, for example when another screen
        // covers it or is removed.
        super.onHiddenChanged(hidden)
        if (!hidden) {
            // The native ad is shown again each time home becomes visible.
            admobNative?.reShowAd()
        }
        // After a 500 ms delay, the term dialog opens only if the fragment is still visible and
        // the Hawk flag KEY_SHOW_TERM, which defaults to true, is set. Nothing is posted when
        // there is no view.
        this.view?.postDelayed({
            val isShow = Hawk.get("KEY_SHOW_TERM", true)
            if (!hidden) {
                if (isShow) {
                    showDialogTerm()
                }
            }
        }, 500)

    }

    private fun showAds() {
        admobNative = AdmobNative()
        // Loads into layoutAd with the first config listed under "Home" in Constants.map. That
        // config is null when the key is missing.
        admobNative?.showAds(activity,
            view?.findViewById<LinearLayout>(R.id.layoutAd),
            Constants.map["Home"]?.get(0),
            object : AdHolderOnline.AdHolderCallback {
                // On a shown ad, the loading text and shimmer placeholder are hidden. The other
                // callbacks do nothing, so those placeholders stay up after a failed load.
                override fun onAdShow(network: String?, adtype: String?) {
                    view?.findViewById<TextView>(R.id.txt_loading_home)?.let {
                        it.gone()
                    }
                    view?.findViewById<ShimmerFrameLayout>(R.id.adContainer)?.let {
                        it.gone()
                    }

                }

                override fun onAdFailToLoad(messageError: String?) {

                }

                override fun onAdOff() {

                }

                override fun onAdClose(adType: String?) {

                }

            })
    }

    private fun initGifDialog() {
        dialogGif.addListMate(MyData.listGifTranSpecial1)
    }

    private fun clickTemplate() {
        // A granted storage permission opens AllTemplateFragment. A denial only shows the
        // library's denied message.
        TedPermission.with(context)
            .setPermissionListener(object : PermissionListener {
                override fun onPermissionGranted() {
                    start(AllTemplateFragment())
                }

                override fun onPermissionDenied(deniedPermissions: List<String?>) {
                }
            })
            .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
            .setPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .check()
    }


    private fun initAction() {
        // Every button goes through ViewUtils.clickScale. This one, the music-photo layout, opens
        // the template flow.
        ViewUtils.clickScale(requireView().findViewById<View>(R.id.layout_home_music_photo)) {
            vlogger("Home2_Template_Tap")
            clickTemplate()
        }
        ViewUtils.clickScale(requireView().findViewById<View>(R.id.layout_home_slide_show)) {
            vlogger("Home2_Slideshow_Clicked")
            // Reset here so a THEMES or TRANSITION value left by the gift dialog does not reach
            // the plain slideshow.
            typeCategory = TYPE_CATEGORY_XMAT.NONE
            gotoLayoutSlideShow()
        }

        ViewUtils.clickScale(requireView().findViewById<View>(R.id.btn_home_gif)) {
            clickGift()
        }
        ViewUtils.clickScale(requireView().findViewById<View>(R.id.btn_home_setting)) {
            vlogger("Home2_Setting_Clicked")
            start(SettingFragment())
        }
        ViewUtils.clickScale(requireView().findViewById<View>(R.id.view_video_saved)) {
            vlogger("Home2_SavedVideo_Clicked")
            TedPermission.with(context)
                .setPermissionListener(object : PermissionListener {
                    override fun onPermissionGranted() {
                        // Premium users go straight to the gallery. Everyone else sees an
                        // interstitial first, and the gallery opens from its callback.
                        if (AppConst.isPREMIUM) {
                            start(GalleryFragment())
                        } else {
                            showInterNew("ca-app-pub-0000000000000000/0000000000") {
                                start(GalleryFragment())
                            }
                        }

                    }

                    override fun onPermissionDenied(deniedPermissions: List<String?>?) {
                    }
                })
                .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                .setPermissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .check()

        }

        ViewUtils.clickScale(requireView().findViewById<View>(R.id.btn_more)) {
            vlogger("Home2_Appstore_Clicked")
            start(StoreFragment())
        }
        ViewUtils.clickScale(requireView().findViewById<View>(R.id.constraintLayout8)) {
            // typeEvent is set before the premium screen is built; the two strings are passed to
            // getPremiumFragment as given.
            AppConst.typeEvent = "IAP_Home_Icon"
            start(
                PremiumFragmentManage.getPremiumFragment(
                    "Home_Premium_Param",
                    "Premium_Check"
                )
            )

        }
    }

    private fun clickGift() {
        vlogger("Home_Giftbox_Param", "Gift_Check", "Show")
        // Each tap gets a new dialog and one pair of observers, so lists and fetches don't pile up.
        dialogGif = DialogRandomThemeDetail(context, activity)
        gifThemViewModel.listGifCategory.removeObservers(viewLifecycleOwner)
        gifThemViewModel.listGifTheme.removeObservers(viewLifecycleOwner)
        // Every transition list in the returned map is added to the dialog.
        gifTransitionViewModel.getAllDataGif {
            it.values.forEach {
                dialogGif.addListTransition(it)
            }
        }
        // Each category emission loads transitions, then the online music, and asks for themes of
        // the first category only. An empty list triggers no theme request.
        gifThemViewModel.listGifCategory.observe(viewLifecycleOwner) {
            it?.let { listCategory ->
                gifTransitionViewModel.getAllDataGif { mapTran ->
                    musicViewModel.getAllMusicOnline { listMusic ->
                        if (listCategory.size > 0) {
                            val id = listCategory[0].id
                            val moduleId = listCategory[0].moduleId
                            gifThemViewModel.getDataGif(moduleId, id, listMusic, mapTran)
                        }
                    }
                }
            }
        }
        // Themes from getDataGif reach the dialog through this observer.
        gifThemViewModel.listGifTheme.observe(viewLifecycleOwner) {
            it?.let { listTheme ->
                dialogGif.addListTheme(listTheme)
            }
        }
        // Observers are attached before this call, so its result is not missed.
        gifThemViewModel.getDataGifCategory()
        // The dialog is given the fragment's lifecycle, not the view's.
        dialogGif.showDialogLoadingInterReward(lifecycle)
        dialogGif.setListener(object : DialogRandomThemeDetail.RandomTransitionTheme {
            override fun use(item: ItemRewardModel) {
                // A THEME item selects THEMES; every other item type selects TRANSITION.
                // BackgroundFragment then opens with that item.
                typeCategory = when (item.type) {
                    TYPE_ITEM_UNLOCK.THEME -> {
                        TYPE_CATEGORY_XMAT.THEMES

                    }

                    else -> {
                        TYPE_CATEGORY_XMAT.TRANSITION
                    }
                }
                start(BackgroundFragment(item))

            }

            override fun conratulation(isBtnUse: Boolean) {
                when (isBtnUse) {
                    true -> {
                        vlogger("Home_Giftbox-done_Param", "Gift_Check", "Usenow_Tap")
                    }

                    else -> {
                        vlogger("Home_Giftbox-done_Param", "Gift_Check", "Later_Tap")
                    }
                }
            }

            override fun doneCheck(nameItem: String) {
                vlogger("Home_Giftbox-done_Param", "Giftdone_Check", nameItem)
            }
        })
    }

    fun gotoLayoutSlideShow() {
        // When PhotorTool reports the permission is already held, the TedPermission request is
        // skipped. Both routes open the same BackgroundFragment.
        if (PhotorTool.checkHasPermission(activity)) {
            start(BackgroundFragment())
        } else {
            TedPermission.with(context)
                .setPermissionListener(object : PermissionListener {
                    override fun onPermissionGranted() {
                        start(BackgroundFragment())
                    }

                    override fun onPermissionDenied(deniedPermissions: List<String?>) {}
                })
                .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                .setPermissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .check()
        }
    }

    private fun gotoLayoutMusicPhoto() {
        TedPermission.with(context)
            .setPermissionListener(object : PermissionListener {
                override fun onPermissionGranted() {
                    start(
                        BackgroundFragment(1)
                    )
                }

                override fun onPermissionDenied(deniedPermissions: List<String?>) {}
            })
            .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
            .setPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .check()
    }

    private fun initView() {
        // Premium hides the gift button with INVISIBLE, which keeps its layout space, and removes
        // the ad placeholder and the store button.
        if (AppConst.isPREMIUM) {
            requireView().findViewById<ConstraintLayout>(R.id.btn_home_gif).visibility = View.INVISIBLE
            requireView().findViewById<ShimmerFrameLayout>(R.id.adContainer)?.let {
                it.gone()
            }
            requireView().findViewById<ImageView?>(R.id.btn_more)?.let {
                it.gone()
            }
        } else {
            // Non-premium users see the ad container and get an ad load only when PhotorTool
            // reports a connection.
            if (PhotorTool.haveNetworkConnection(context)) {
                requireView().findViewById<FrameLayout>(R.id.layout_ad)?.let {
                    it.show()
                }
                showAds()
            }
        }
        // Called on every view creation.
        checkShowDialogDraft(this)
        // Both labels are capped at 14sp and get a two-colour gradient whose stops sit at 30% and
        // 80%.
        requireView().findViewById<AutofitTextView>(R.id.tv_home_slide_show).setMaxTextSize(
            TypedValue.COMPLEX_UNIT_SP, 14F
        )
        requireView().findViewById<AutofitTextView>(R.id.tv_home_slide_show).let {
            it.setGradient(
                intArrayOf(Color.parseColor("#FA893E"), Color.parseColor("#F35B43")),
                floatArrayOf(0.3f, 0.8f)
            )
        }
        requireView().findViewById<AutofitTextView>(R.id.tv_home_music_photo).setMaxTextSize(
            TypedValue.COMPLEX_UNIT_SP, 14F
        )
        requireView().findViewById<AutofitTextView>(R.id.tv_home_music_photo).let {
            it.setGradient(
                intArrayOf(Color.parseColor("#581A73"), Color.parseColor("#A62F54")),
                floatArrayOf(0.3f, 0.8f)
            )
        }
    }

    private fun initSlideView(imageUrls: ArrayList<BannerCategory>) {
        val adapter = BannerImageAdapter(imageUrls) {
            // The tap is logged before the canTouch5000 check, so taps that check rejects are
            // logged too.
            vlogger("Home2_Banner_Param", "Banner_ID", it.id.toString())
            if (!canTouch5000()) {
                return@BannerImageAdapter
            }
            // Routes on the first custom field's value, lowercased with the default locale, so
            // "Themes" matches "themes". A null or unmatched value does nothing.
            when (it.custom_fields?.get(0)?.custom_field_value?.lowercase(Locale.getDefault())) {
                "transition" -> {
                    // Each editing destination sets AppConst.event and goes through
                    // startMainFragment, which asks for storage permission first.
                    AppConst.event = "Slideshow_Transition"
                    startMainFragment()
                }

                "template" -> {
                    TedPermission.with(context)
                        .setPermissionListener(object : PermissionListener {
                            override fun onPermissionGranted() {
                                start(AllTemplateFragment())
                            }

                            override fun onPermissionDenied(deniedPermissions: List<String?>) {
                            }
                        })
                        .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                        .setPermissions(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                        .check()
                }

                "filter" -> {
                    AppConst.event = "Slideshow_Filter"
                    startMainFragment()
                }

                "themes" -> {
                    AppConst.event = "Slideshow_Themes"
                    startMainFragment()
                }

                "watermark" -> {
                    AppConst.event = "Slideshow_Watermark"
                    startMainFragment()
                }

                "iap" -> {
                    AppConst.typeEvent = "IAP_Home_Banner"
                    start(PremiumFragmentManage.getPremiumFragment())
                }

                "music" -> {
                    AppConst.event = "Slideshow_Music"
                    startMainFragment()
                }
            }
        }
        val banner = view?.findViewById<Banner<BannerCategory, BannerImageAdapter>>(R.id.img_home_slide)
        // Ties the banner to this fragment's lifecycle. Nothing is set up when there is no view.
        banner?.addBannerLifecycleObserver(this)
        banner?.setIndicator(CircleIndicator(context))
        banner?.setAdapter(adapter)
    }

    private fun startMainFragment() {
        TedPermission.with(context)
            .setPermissionListener(object : PermissionListener {
                override fun onPermissionGranted() {
                    // popListImage is set before MainFragment is created with listPath.
                    AppConst.popListImage = true
                    start(MainFragment(listPath))
                }

                override fun onPermissionDenied(deniedPermissions: List<String?>) {
                }
            })
            .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
            .setPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .check()
    }

    private fun onClickBanner(index: Int) {
        when (index) {
            0 -> {
                AppConst.typeEvent = "IAP_Home_Banner"
                start(PremiumFragment("HomeBanner_IAP_Param", "Premium_Check"))
            }
            1 -> {
                typeCategory = TYPE_CATEGORY_XMAT.THEMES
                gotoLayoutSlideShow()
            }
            2 -> {
                clickTemplate()
            }
        }
    }

    override fun onBackPressedSupport(): Boolean {
        // The activity finishes first; System.exit then ends the process, so the return value is
        // not relied on.
        activity?.finish()
        // Back from home closes the app
        System.exit(0)
        return false
    }

    private fun showDialogTerm() {
    }
}
