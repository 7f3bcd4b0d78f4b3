/*
 * A base fragment that passes its lifecycle and navigation calls to a SupportFragmentDelegate and
 * gives subclasses shared helpers: promotional purchase dialogs with a live countdown,
 * interstitial and gift ads, click throttling, a connectivity check and analytics logging. In the
 * countdown path, showDialogIap first calls saveTimeEvent to store a target time three days ahead
 * as six preference fields. showDialogCountDown then inflates one of three layouts chosen by a
 * remote config value, and countDown reads the stored fields back and ticks on the main-thread
 * handler. The static flags isShowIap and isShowAd are shared by every instance; within this class
 * isShowIap is set only when an interstitial fails to load, and showDialogIap consumes it.
 */
package com.syneno.slideshow.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.adconfigonline.AdHolderOffline;
import com.adconfigonline.admob.ads.AdmobInterstitialTest;
import com.adconfigonline.server.AdsChild;
import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.orhanobut.hawk.Hawk;
import com.syneno.slideshow.R;
import com.syneno.slideshow.activity.MainActivity;
import com.syneno.slideshow.common.AppConst;
import com.syneno.slideshow.dialog.DialogUtil;
import com.syneno.slideshow.enumm.RemoteConfigEnum;
import com.syneno.slideshow.fragment.premium.PremiumFragment;
import com.syneno.slideshow.fragment.premium.PremiumFragmentManage;
import com.syneno.slideshow.fragment.premium.PremiumFragmentRemote;
import com.syneno.slideshow.interfaces.DialogIapInterface;
import com.syneno.slideshow.utils.PrefUtils;
import com.yy.mobile.rollingtextview.RollingTextView;

import java.time.LocalDateTime;
import java.time.ZoneId;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Stack;

import me.yokeyword.fragmentation.ExtraTransaction;
import me.yokeyword.fragmentation.ISupportFragment;
import me.yokeyword.fragmentation.SupportFragmentDelegate;
import me.yokeyword.fragmentation.SupportHelper;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

public class MySupportFragment extends Fragment implements ISupportFragment {
    /**
     * Created with the fragment, so it exists before any lifecycle callback; most navigation and
     * lifecycle methods below only pass their call to it.
     */
    final SupportFragmentDelegate mDelegate = new SupportFragmentDelegate(this);
    /**
     * Taken from the delegate in onAttach, so it is null until the fragment is attached.
     */
    protected FragmentActivity _mActivity;
    /**
     * Set to null in onDestroyView so that a view a subclass stores here does not outlive the
     * fragment's view.
     */
    public View mViewNew;
    /**
     * Bound to the main looper so the countdown tick can update views; the dialog buttons and
     * onDestroy clear every callback on it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Used to parse the string countDown builds from the stored fields; when parsing, the numeric
     * fields also accept fewer digits than the pattern shows.
     */
    private String DATE_FORMAT2 = "yyyy-MM-dd HH:mm:ss";
    /**
     * True from the start of showGift until the gift ad closes or fails to load.
     */
    boolean isShowGift = false;
    /**
     * Assigned only by showDialogCountDown; actionDismiss depends on that having run first.
     */
    public Dialog dialog;
    /**
     * Shared by canTouch, canTouch2 and canTouch3, so a touch accepted by any of them also
     * restarts the window the other two check.
     */
    private long mLastClickTime = 0;
    private long mLastClickTime5000 = 0;
    private long mLastClickTime1500 = 0;
    /**
     * Read from Hawk in onCreate and defaults to false.
     */
    public boolean isPremium = false;

    /**
     * Static, so it is shared by all fragments; showInterNew sets it when the ad fails to load,
     * and showDialogIap clears it before showing, so one failure yields at most one dialog.
     */
    public static boolean isShowIap = false;
    /**
     * Static; showGift sets it, and its close and fail callbacks clear it.
     */
    public static boolean isShowAd = false;

    /**
     * Returns at once for premium users. Otherwise it stores the countdown target before anything
     * else, so countDown has fields to read. A dialog appears only when a failed interstitial has
     * left isShowIap pending and the fragment still has a context.
     */
    public void showDialogIap(String screenNam) {
        if (AppConst.INSTANCE.isPREMIUM()) {
            return;
        }
        saveTimeEvent();
        if (isShowIap && getContext() != null) {
            isShowIap = false;
            vlogger("Di_AfterAds_Show");
            // Any dialog-home value other than TYPE_0 selects the countdown dialog; if it throws,
            // for example a ParseException from the stored fields, the call ends with no dialog
            // shown.
            if(!(AppConst.INSTANCE.getREMOTE_CONFIG_DIALOG_HOME().equals(RemoteConfigEnum.TYPE_0))) {
                try{
                     showDialogCountDown();
                }catch (Exception e){

                }

            }else{
                // TYPE_0 shows the plain purchase dialog from DialogUtil, tied to this fragment's
                // lifecycle.
                DialogUtil.INSTANCE.showDialogIap(getContext(), getLifecycle(), new DialogIapInterface() {
                    @Override
                    public void cancelIap() {
                        vlogger("Di_AfterAds_Cancel_Tap");
                    }

                    @Override
                    public void onChange() {
                        vlogger("Di_AfterAds_Explore_Tap");
                        // An IAP config of TYPE_1 opens the remote premium screen; TYPE_0 and
                        // every other value open PremiumFragment.
                        if (AppConst.INSTANCE.getREMOTE_CONFIG_TYPE_IAP() == RemoteConfigEnum.TYPE_0 ) {
                            start(new PremiumFragment());
                        } else if(AppConst.INSTANCE.getREMOTE_CONFIG_TYPE_IAP() == RemoteConfigEnum.TYPE_1) {
                            start(new PremiumFragmentRemote());
                        }else{
                            start(new PremiumFragment());
                        }
                    }
                });
            }

        }
    }




    public void actionDismiss(){
        dialog.dismiss();
    }

    /**
     * Uses the same branching as showDialogIap, but without the premium check, the pending flag or
     * saveTimeEvent, so countDown reads whatever fields are already stored. In onChange, a value
     * other than TYPE_0 or TYPE_1 starts nothing.
     */
    public void actionShowIAP(){

        if(!(AppConst.INSTANCE.getREMOTE_CONFIG_DIALOG_HOME().equals(RemoteConfigEnum.TYPE_0))) {
            try{
                showDialogCountDown();
            }catch (Exception e){

            }

        }else{
            DialogUtil.INSTANCE.showDialogIap(getContext(), getLifecycle(), new DialogIapInterface() {
                @Override
                public void cancelIap() {
                    vlogger("Di_AfterAds_Cancel_Tap");
                }

                @Override
                public void onChange() {
                    vlogger("Di_AfterAds_Explore_Tap");
                    if (AppConst.INSTANCE.getREMOTE_CONFIG_TYPE_IAP() == RemoteConfigEnum.TYPE_0 ) {
                        start(new PremiumFragment());
                    } else if(AppConst.INSTANCE.getREMOTE_CONFIG_TYPE_IAP() == RemoteConfigEnum.TYPE_1) {
                        start(new PremiumFragmentRemote());
                    }
                }
            });
        }


    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Shows an interstitial with a "please wait" message and a 6000 ms timeout. On a load failure
     * it marks the IAP dialog as pending, then at once runs the callback and asks MainActivity for
     * its IAP dialog. When the ad shows, it does the same after 200 ms. Closing the ad does
     * nothing here.
     */
    public void showInterNew(String adHolderName, InterCallback callback) {
        AdmobInterstitialTest interstitialTest = new AdmobInterstitialTest();

        interstitialTest.showAdsTimeOut(
                getActivity(),
                adHolderName,
                getString(R.string.pls_wait),
                new AdmobInterstitialTest.AdHolderCallback() {
                    @Override
                    public void onAdClose(String s) {
                    }

                    @Override
                    public void onAdFailToLoad(String s) {
                        isShowIap = true;
                        if (callback != null) {
                            callback.actionShow();
                        }
                        showDialogIapNew("");
                    }

                    @Override
                    public void onAdOff() {

                    }

                    @Override
                    public void onAdShow(String s, String loaded) {
                        // This Handler uses the looper of the thread that runs onAdShow, and the
                        // 200 ms delay holds back the callback and the dialog request.
                        new Handler().postDelayed(() -> {
                            if (callback != null) {
                                callback.actionShow();
                            }
                            showDialogIapNew("");
                        }, 200);
                    }
                }, getLifecycle(), 6000);
    }

    /**
     * Run once the interstitial has failed or been shown, just before the host activity is asked
     * for its IAP dialog.
     */
    public interface InterCallback {
        void actionShow();
    }

    /**
     * Picks the layout by config: TYPE_1, TYPE_2, or any other value for the third. The close and
     * buy views and the six digit views are looked up by the same ids in every layout, so each of
     * the three layouts must contain them. It throws ParseException when the stored fields do not
     * parse.
     */
    private void showDialogCountDown() throws ParseException {
        Log.d("dsk111",":showDialogCountDown ");
        View dialogView;
        if(AppConst.INSTANCE.getREMOTE_CONFIG_DIALOG_HOME().equals(RemoteConfigEnum.TYPE_1)) {
            dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_count_down_home, null);
            ImageView imgBanner = dialogView.findViewById(R.id.ivBanner);
            Glide.with(getContext()).load(R.drawable.img_black_friday).into(imgBanner);
        }
        else if (AppConst.INSTANCE.getREMOTE_CONFIG_DIALOG_HOME().equals(RemoteConfigEnum.TYPE_2)){
            dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_home_cristmas, null);
            ImageView imgBgMain = dialogView.findViewById(R.id.ivBg);
            Glide.with(getContext()).load(R.drawable.img_baner_dialog_home_christmas_2).into(imgBgMain);
        }
        else{
            dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_newyear_home, null);
            ImageView imgBanner = dialogView.findViewById(R.id.ivBanner);
            ImageView imgBg = dialogView.findViewById(R.id.imgBG);
            Glide.with(getContext()).load(R.drawable.banner_dialog_new_year_home_d).into(imgBanner);
            Glide.with(getContext()).load(R.drawable.bg_dialog_newyear_home).into(imgBg);
            TextView shadowTextView = dialogView.findViewById(R.id.textViewShadowId);
            TextView shadowTextView1 = dialogView.findViewById(R.id.textViewShadowId1);
            // Setting the paint to stroke style with width 5 draws these two text views as
            // outlined glyphs.
            shadowTextView.getPaint().setStrokeWidth(5);
            shadowTextView.getPaint().setStyle(Paint.Style.STROKE);
            shadowTextView1.getPaint().setStrokeWidth(5);
            shadowTextView1.getPaint().setStyle(Paint.Style.STROKE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setView(dialogView)
                .setCancelable(false);
        this.dialog = builder.create();

        // A transparent window background hides the default dialog frame, so only what the
        // inflated layout draws shows.
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));



        // countDown posts its first tick with zero delay, so the digits are first filled in on a
        // later pass of the main loop, after show() below.
        countDown(dialogView);
        if(!dialog.isShowing()) {
            dialog.show();
        }
        // removeCallbacksAndMessages(null) drops every runnable on this handler, not just the
        // tick; the countdown is the only user in this class.
        dialogView.findViewById(com.gomin.slideshowmaker.videoeditor.videomaker.musicvideo.R.id.ivCloseBlackFriday1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.d("logger_b","zxcxzc");
                actionDismiss();
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
            }
        });;
        dialogView.findViewById(com.gomin.slideshowmaker.videoeditor.videomaker.musicvideo.R.id.ivBuyNowDialogBlackFriday1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
                // The dialog is dismissed and the tick stopped before navigating, so neither
                // outlives the switch to the premium screen.
                start(PremiumFragmentManage.INSTANCE.getPremiumFragment());
            }
        });
    }

    /**
     * Writes a target only while the stored countdown flag is false, so later calls keep the first
     * target until the tick clears the flag. Example: a first call at noon stores noon three days
     * later, and later calls leave it unchanged. Nothing happens without an activity, and
     * exceptions are printed and ignored.
     */
    private void saveTimeEvent() {
        try {
            if (getActivity() != null) {
                if (!PrefUtils.isCounDown(getActivity())) {
                    PrefUtils.setCountDown(getActivity(),true);
                    LocalDateTime eventDate = eventDate();
                    PrefUtils.setYear(getActivity(), (eventDate.getYear()));
                    PrefUtils.setMonth(getActivity(), (eventDate.getMonthValue()));
                    PrefUtils.setDay(getActivity(), (eventDate.getDayOfMonth()));
                    PrefUtils.setHour(getActivity(), (eventDate.getHour()));
                    PrefUtils.setMinute(getActivity(), (eventDate.getMinute()));
                    PrefUtils.setSeconds(getActivity(), (eventDate.getSecond()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds a date string from the six stored ints. For example, month 3, day 5, hour 9, minute
     * 7 and second 2 give "<year>-3-5 9:7:2", which DATE_FORMAT2 still parses. The target is read
     * once here; later ticks change it in place.
     */
    private void countDown(View dialogView) throws ParseException {
            SimpleDateFormat myFormat2 = new SimpleDateFormat(DATE_FORMAT2);

            String dateStart = PrefUtils.getYear(getActivity()) + "-" + PrefUtils.getMonth(getActivity()) + "-" + PrefUtils.getDay(getActivity()) + " "
                    + PrefUtils.getHour(getActivity()) + ":" + PrefUtils.getMinute(getActivity()) + ":" + PrefUtils.getSeconds(getActivity());
            Log.d("logger_b",dateStart);
            Date eventDate = myFormat2.parse(dateStart);


            RollingTextView tvHourDialog1 = dialogView.findViewById(com.gomin.slideshowmaker.videoeditor.videomaker.musicvideo.R.id.tvHour1);
            RollingTextView tvHourDialog2 = dialogView.findViewById(com.gomin.slideshowmaker.videoeditor.videomaker.musicvideo.R.id.tvHour2);
            RollingTextView tvMinuteDialog1 = dialogView.findViewById(com.gomin.slideshowmaker.videoeditor.videomaker.musicvideo.R.id.tvMinute1);
            RollingTextView tvMinuteDialog2 = dialogView.findViewById(com.gomin.slideshowmaker.videoeditor.videomaker.musicvideo.R.id.tvMinute2);
            RollingTextView tvSecondDialogHot1 = dialogView.findViewById(com.gomin.slideshowmaker.videoeditor.videomaker.musicvideo.R.id.tvSecond1);
            RollingTextView tvSecondDialogHot2 = dialogView.findViewById(com.gomin.slideshowmaker.videoeditor.videomaker.musicvideo.R.id.tvSecond2);

            // The tick reposts itself every 1000 ms. In this class it stops when a dialog button
            // clears the handler's queue, or when the fragment is destroyed.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Date currentDate = new Date();
                    long diff = eventDate.getTime() - currentDate.getTime();

                    // The target is at most three days ahead, so hours stays between 0 and 72 and
                    // hours / 10 is one digit. Example: a diff of 255,661,000 ms gives 71 hours,
                    // 4261 % 60 = 1 minute and 255661 % 60 = 1 second.
                    long hours = diff / (1000 * 60 * 60);
                    long minutes = diff / (1000 * 60) % 60;
                    long seconds = diff / 1000 % 60;

                    // Once the remaining time reaches zero, the flag is cleared so that
                    // saveTimeEvent stores a new target three days from now, and the tick counts
                    // down to that new target.
                    if (hours <= 0 && minutes <= 0 && seconds <= 0) {
                        // Integer division makes every diff under 1000 ms, negative ones included,
                        // land here; the digits are not redrawn on that tick.
                        PrefUtils.setCountDown(getActivity(),false);
                        saveTimeEvent();
                        // eventDate is captured by the runnable, so it is changed in place with
                        // setTime instead of being reassigned; the new target comes from the clock
                        // again, not from the fields saveTimeEvent just stored.
                        eventDate.setTime(eventDate().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
                    } else {
                        // The duration and spacing are set again on each tick with the same values
                        // before the text changes.
                        tvHourDialog1.setAnimationDuration(400);
                        tvHourDialog2.setAnimationDuration(400);
                        tvMinuteDialog1.setAnimationDuration(400);
                        tvMinuteDialog2.setAnimationDuration(400);
                        tvSecondDialogHot1.setAnimationDuration(400);
                        tvSecondDialogHot2.setAnimationDuration(400);

                        tvHourDialog1.setLetterSpacingExtra(10);
                        tvHourDialog2.setLetterSpacingExtra(10);
                        tvMinuteDialog1.setLetterSpacingExtra(10);
                        tvMinuteDialog2.setLetterSpacingExtra(10);
                        tvSecondDialogHot1.setLetterSpacingExtra(10);
                        tvSecondDialogHot2.setLetterSpacingExtra(10);

                        //time dialog hot
                        tvHourDialog1.setText(hours / 10 + "");
                        tvHourDialog2.setText(hours % 10 + "");
                        tvMinuteDialog1.setText(minutes / 10 + "");
                        tvMinuteDialog2.setText(minutes % 10 + "");
                        tvSecondDialogHot1.setText(seconds / 10 + "");
                        tvSecondDialogHot2.setText(seconds % 10 + "");

                    }
                    // Posted again after either branch, so after a reset the tick goes on toward
                    // the new target.
                    handler.postDelayed(this, 1000);
                }
            }, 0);

    }

    /**
     * Local date-time three days from now, without a zone; the tick turns it into epoch millis
     * using the system default zone.
     */
    private LocalDateTime eventDate() {
        return LocalDateTime.now().plusDays(3);
    }
    /**
     * Returns false when less than 500 ms have passed since the last accepted touch. A rejected
     * call does not move the timestamp: accepted at 1000, a call at 1400 is refused and one at
     * 1500 passes.
     */
    public boolean canTouch() {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
            return false;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    /**
     * Uses a 2000 ms window on the shared timestamp, so a canTouch pass at 1000 makes this refuse
     * until 3000.
     */
    public boolean canTouch3() {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
            return false;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    /**
     * Keeps its own timestamp, so it neither affects nor is affected by the other throttles.
     */
    public boolean canTouch5000() {
        if (SystemClock.elapsedRealtime() - mLastClickTime5000 < 5000) {
            return false;
        }
        mLastClickTime5000 = SystemClock.elapsedRealtime();
        return true;
    }


    /**
     * Scans every network that getAllNetworkInfo reports and returns true if any WIFI or MOBILE
     * entry is connected; other types are not counted. Any exception, including a missing context,
     * is printed and gives false.
     */
    public boolean isHaveInternet(){
        boolean mobile = false,wifi = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            for (NetworkInfo ni : netInfo) {
                if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                    if (ni.isConnected())
                        wifi = true;
                if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (ni.isConnected())
                        mobile = true;
            }
        }catch (Exception err)
        {
            System.err.println(err.toString());
            return false;
        }

        return mobile||wifi;
    }

    /**
     * The shortest window, 200 ms, on the shared timestamp used by canTouch and canTouch3.
     */
    public boolean canTouch2() {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 200) {
            return false;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    /**
     * 1500 ms window with its own timestamp.
     */
    public boolean canTouch1500() {
        if (SystemClock.elapsedRealtime() - mLastClickTime1500 < 1500) {
            return false;
        }
        mLastClickTime1500 = SystemClock.elapsedRealtime();
        return true;
    }



    /**
     * Shows the overlay and gives it a touch listener that consumes every touch, so the screen
     * beneath cannot be used while the ad loads. It then passes a one-entry stack holding the gift
     * interstitial unit to AdHolderOffline. Close and failure both clear the flags and hide the
     * overlay, and failure also shows a toast. requireActivity throws if the fragment is not
     * attached.
     */
    public void showGift(RelativeLayout viewBg, ImageView imgGift) {
        isShowGift = true;
        viewBg.setVisibility(View.VISIBLE);
        viewBg.setOnTouchListener((view, motionEvent) -> true);
        isShowAd = true;

        AdsChild ad = new AdsChild(getString(R.string.Admob_Giftbox_Interstitial),"GOOGLE","INTERSTITIAL","Default","Default");
        Stack<AdsChild> listAds = new Stack<>();
        listAds.add(ad);
        new AdHolderOffline(requireActivity()).showAds(listAds, null, "", new AdHolderOffline.AdHolderCallback() {
            @Override
            public void onAdClose(String s) {
                isShowGift = false;
                isShowAd = false;
                turnOffLayoutGift(viewBg);
            }

            @Override
            public void onAdFailToLoad(String s) {
                isShowGift = false;
                isShowAd = false;
                turnOffLayoutGift(viewBg);
                Toast.makeText(requireContext(), getString(R.string.no_ads), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAdOff() {

            }

            @Override
            public void onAdShow(String s, String s1) {

            }
        });
    }

    private void turnOffLayoutGift(RelativeLayout viewBg) {

        // Tolerates a null layout, since the callbacks may run after the caller's view is gone.
        if (viewBg != null) {
            viewBg.setVisibility(View.GONE);
        }

    }

    /**
     * True only when the fragment is added, not being removed or detached, has an activity and
     * still has a view; asynchronous callbacks can check this before touching views.
     */
    public boolean isSafe() {
        return !isRemoving() && getActivity() != null && !isDetached() && isAdded() && getView() != null;
    }

    /**
     * Refreshes the static analytics instance from this fragment's context on every call, and
     * passes the same string as both screen name and class override.
     */
    public void setCurrentScreen(String str) {
        Log.d("logger_a", "screenView : " + str);
        MainActivity.firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        if (MainActivity.firebaseAnalytics != null && getActivity() != null) {
            MainActivity.firebaseAnalytics.setCurrentScreen(getActivity(), str, str);
        }
    }


    /**
     * Like the other vlogger overloads, it reassigns the shared static analytics instance before
     * logging; this one sends an empty parameter bundle.
     */
    public void vlogger(String event) {
        Log.d("logger_a", "logEvent: " + event);
        MainActivity.firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        MainActivity.firebaseAnalytics.logEvent(event, new Bundle());
    }
    public void vlogger(String event, Bundle bundle) {
        MainActivity.firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        MainActivity.firebaseAnalytics.logEvent(event, bundle);
    }

    /**
     * Casts the host to MainActivity, so the host must be that activity; with no host, nothing is
     * shown.
     */
    public void showDialogIapNew(String screenFrom) {
        if(getActivity() != null) {
            ((MainActivity) getActivity()).showDialogIap(screenFrom);
        }
    }



    /**
     * Sends one string parameter under the given key.
     */
    public void vlogger(String event, String param, String value) {
        Log.d("logger_a", "logEvent: " + event + " - param: " + param + " - value: " + value);
        MainActivity.firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        final Bundle parametter = new Bundle();
        parametter.putString(param, value);
        MainActivity.firebaseAnalytics.logEvent(event, parametter);
    }

    /**
     * Empty hook for subclasses to override.
     */
    public void onAdLoad() {
    }

    /**
     * Empty hook for subclasses to override.
     */
    public void onAdClose() {
    }

    @Override
    public SupportFragmentDelegate getSupportDelegate() {
        return mDelegate;
    }

    @Override
    public ExtraTransaction extraTransaction() {
        return mDelegate.extraTransaction();
    }

    /**
     * The delegate must see the activity before _mActivity is read from it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mDelegate.onAttach(activity);
        _mActivity = mDelegate.getActivity();

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDelegate.onCreate(savedInstanceState);

        try {
            // If Hawk throws IllegalStateException, the trace is printed and isPremium stays
            // false.
            isPremium = Hawk.get("KEY_PREMIUM", false);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return mDelegate.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mDelegate.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mDelegate.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mDelegate.onResume();

        AppConst.INSTANCE.isPREMIUM();

    }

    @Override
    public void onPause() {
        super.onPause();
        mDelegate.onPause();
    }

    @Override
    public void onDestroyView() {
        // The delegate is notified and mViewNew cleared before the superclass tears down the view.
        mDelegate.onDestroyView();
        mViewNew = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        mDelegate.onDestroy();
        // Runs after the delegate and before super, so no queued tick can touch the dialog's views
        // once the fragment is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        mDelegate.onHiddenChanged(hidden);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mDelegate.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    @Deprecated
    public void enqueueAction(Runnable runnable) {
        // Deprecated in the interface, but still passed to the delegate.
        mDelegate.enqueueAction(runnable);
    }

    @Override
    public void post(Runnable runnable) {
        mDelegate.post(runnable);
    }

    @Override
    public void onEnterAnimationEnd(Bundle savedInstanceState) {
        mDelegate.onEnterAnimationEnd(savedInstanceState);
    }

    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
        mDelegate.onLazyInitView(savedInstanceState);
    }

    @Override
    public void onSupportVisible() {
        mDelegate.onSupportVisible();
    }

    @Override
    public void onSupportInvisible() {
        mDelegate.onSupportInvisible();
    }

    @Override
    public final boolean isSupportVisible() {
        return mDelegate.isSupportVisible();
    }

    @Override
    public FragmentAnimator onCreateFragmentAnimator() {
        return mDelegate.onCreateFragmentAnimator();
    }

    @Override
    public FragmentAnimator getFragmentAnimator() {
        return mDelegate.getFragmentAnimator();
    }

    @Override
    public void setFragmentAnimator(FragmentAnimator fragmentAnimator) {
        mDelegate.setFragmentAnimator(fragmentAnimator);
    }

    @Override
    public boolean onBackPressedSupport() {
        return mDelegate.onBackPressedSupport();
    }

    @Override
    public void setFragmentResult(int resultCode, Bundle bundle) {
        mDelegate.setFragmentResult(resultCode, bundle);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        mDelegate.onFragmentResult(requestCode, resultCode, data);
    }

    @Override
    public void onNewBundle(Bundle args) {
        mDelegate.onNewBundle(args);
    }

    @Override
    public void putNewBundle(Bundle newBundle) {
        mDelegate.putNewBundle(newBundle);
    }

    protected void hideSoftInput() {
        mDelegate.hideSoftInput();
    }

    protected void showSoftInput(final View view) {
        mDelegate.showSoftInput(view);
    }

    /**
     * 加载根Fragment, 即Activity内的第一个Fragment 或 Fragment内的第一个子Fragment
     *
     * @param containerId 容器id
     * @param toFragment  目标Fragment
     */
    public void loadRootFragment(int containerId, ISupportFragment toFragment) {
        mDelegate.loadRootFragment(containerId, toFragment);
    }

    public void loadRootFragment(int containerId, ISupportFragment toFragment, boolean addToBack, boolean allowAnimation) {
        mDelegate.loadRootFragment(containerId, toFragment, addToBack, allowAnimation);
    }

    /**
     * start other Fragment
     */
    public void start(ISupportFragment toFragment) {
        mDelegate.start(toFragment);
    }

    /**
     * launchMode: Same as Activity's LaunchMode.
     */
    public void start(ISupportFragment toFragment, @ISupportFragment.LaunchMode int launchMode) {
        mDelegate.start(toFragment, launchMode);
    }

    /**
     * startForResult  回传结果给上个Fragment
     * Launch an fragment for which you would like a result when it poped.
     */
    public void startForResult(ISupportFragment toFragment, int requestCode) {
        mDelegate.startForResult(toFragment, requestCode);
    }

    /**
     * Start the target Fragment and pop itself
     */
    public void startWithPop(ISupportFragment toFragment) {
        mDelegate.startWithPop(toFragment);
    }

    /**
     * @see #popTo(Class, boolean)
     * + startFragment()
     */
    public void startWithPopTo(ISupportFragment toFragment, Class<?> targetFragmentClass, boolean includeTargetFragment) {
        mDelegate.startWithPopTo(toFragment, targetFragmentClass, includeTargetFragment);
    }

    /**
     * 用一个新的Fragment替换自身
     */
    public void replaceFragment(ISupportFragment toFragment, boolean addToBack) {
        mDelegate.replaceFragment(toFragment, addToBack);
    }

    /**
     * Pop the child fragment.
     */
    public void pop() {
        mDelegate.pop();
    }

    /**
     * Pop to targetFragmentClass
     *
     * @param targetFragmentClass   目标Fragment
     * @param includeTargetFragment 是否包含该Fragment
     */
    public void popTo(Class<?> targetFragmentClass, boolean includeTargetFragment) {
        mDelegate.popTo(targetFragmentClass, includeTargetFragment);
    }

    /**
     * 获取栈内的fragment对象
     */
    @SuppressWarnings("unchecked")
    public <T extends ISupportFragment> T findChildFragment(Class<T> fragmentClass) {
        // Searches this fragment's child fragment manager through SupportHelper rather than the
        // delegate; it returns null if no such fragment is found.
        return SupportHelper.findFragment(getChildFragmentManager(), fragmentClass);
    }
}
