/*
 * Shows a premium-purchase screen that sells one in-app product through the Play Billing client,
 * with a countdown to a date read through PrefUtils. onViewCreated wires everything together: it
 * logs analytics, opens the BillingClient connection in getIap, fills the price labels from Hawk's
 * cache, lets loadItemPrice replace them with store prices, and starts the once-per-second
 * countdown. A buy tap runs purchaseRemoveAD, which looks up the product and launches the billing
 * flow. Results come back to onPurchasesUpdated, which reports success through premiumInterface
 * and hands each purchase to handlePurchase for acknowledgement and an activity restart. The
 * billingClient field is shared by these steps and closed in onDestroy.
 */
package com.syneno.slideshow.fragment.premium;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.bumptech.glide.Glide;
import com.garvono.dev.BillingIapService;
import com.orhanobut.hawk.Hawk;
import com.syneno.slideshow.R;
import com.syneno.slideshow.common.AppConst;
import com.syneno.slideshow.fragment.MySupportFragment;
import com.syneno.slideshow.fragment.home.HomeFragmentManage;
import com.syneno.slideshow.java.PhotorTool;
import com.syneno.slideshow.java.util.OnCustomClickListener;
import com.syneno.slideshow.utils.DialogFB;
import com.syneno.slideshow.utils.PrefUtils;
import com.yy.mobile.rollingtextview.RollingTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own PurchasesUpdatedListener, so every purchase result from the client built in
 * getIap arrives in onPurchasesUpdated; OnCustomClick is implemented with an empty body.
 */
public class PremiumChristmasOpt1Fragment extends MySupportFragment implements OnCustomClickListener, PurchasesUpdatedListener {

    /**
     * Holds the inflated view and is set to null in onDestroyView, so the fragment stops
     * referencing it once the view is torn down.
     */
    private View mView;

    /**
     * Main-looper handler for the countdown runnable, so each tick's view updates run on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Receives purchaseSuccess after a completed purchase. It stays null when a constructor
     * without it is used and setPremiumInterface is never called; success is then only logged.
     */
    private PremiumFragment.PremiumInterface premiumInterface;


    /**
     * Built in getIap from onViewCreated and used by purchaseRemoveAD and handlePurchase; it is
     * null until the view has been created.
     */
    private BillingClient billingClient;
    /**
     * Pattern that parses the year-month-day hour:minute:second string assembled in countDown.
     */
    private String DATE_FORMAT2 = "yyyy-MM-dd HH:mm:ss";
    /**
     * Analytics name and parameter for the not-now and buy-now taps; while eventName is empty,
     * those vlogger calls are skipped.
     */
    private String eventName = "";
    private String eventParam = "";
    private boolean isFromEdit = false;

    /**
     * Filled in onViewCreated from the installed package's versionName.
     */
    private String version = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_premium_christmas_opt1, container, false);
        return mView;
    }

    public PremiumChristmasOpt1Fragment() {
    }

    public PremiumChristmasOpt1Fragment(String eventName, String eventParam) {
        this.eventName = eventName;
        this.eventParam = eventParam;
    }

    /**
     * Supplies the analytics labels and the success callback in one step.
     */
    public PremiumChristmasOpt1Fragment(String eventName, String eventParam, PremiumFragment.PremiumInterface premiumInterface) {
        this.eventName = eventName;
        this.eventParam = eventParam;
        this.premiumInterface = premiumInterface;
    }


    /**
     * Leaves eventName and eventParam empty, so the per-tap vlogger calls are skipped.
     */
    public PremiumChristmasOpt1Fragment(boolean isFromEdit, PremiumFragment.PremiumInterface premiumInterface) {
        this.premiumInterface = premiumInterface;
        this.isFromEdit = isFromEdit;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mView = null;
    }

    /**
     * Timestamps in elapsedRealtime milliseconds for the two debounce checks: canTouch2 (2 s, buy
     * button) and canTouch3 (4 s, purchase failures). Starting at 0 lets the first call pass.
     */
    private long mLastClickTime = 0;
    private long mLastClickTime2 = 0;


    @Override
    public void OnCustomClick(View v, MotionEvent event) {

    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();

        // Only an OK result with a non-null list reports success and handles purchases;
        // ITEM_ALREADY_OWNED is ignored, and every other code is treated as a failure.
        if (responseCode  == BillingClient.BillingResponseCode.OK && list != null) {
            // One PURCHASED entry is enough to report success once, however many the list holds;
            // pending entries do not count.
            boolean purchased = false;
            for (Purchase purchase : list) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    purchased = true;
                }
            }
            if (purchased) {
                logEvent("_Purchased");
                // The _Purchased event is logged in any case, but the flag and the callback need a
                // registered premiumInterface.
                if (premiumInterface != null) {
                    // Set before purchaseSuccess, so code reached from that callback already reads
                    // the flag as true.
                    AppConst.INSTANCE.setShowDialogDraft(true);
                    premiumInterface.purchaseSuccess();
                }
            }

            // Every entry goes through handlePurchase, including non-purchased ones, which
            // handlePurchase filters out itself.
            for (int i = 0; i < list.size(); i++) {
                handlePurchase(list.get(i));
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

        } else {
            // Failures within 4 s of the last handled one are dropped, so a burst of error results
            // logs and opens the feedback dialog once.
            if (!canTouch3())
                return;
            Log.d("dsk6","code: " + billingResult.getResponseCode());
            logEventFailed("_Failed", billingResult.getResponseCode());
            DialogFB dialogFB = new DialogFB();
            // Any exception from showing the dialog is swallowed, so this callback does not throw.
            try {
                dialogFB.showDialogFeedBack(getActivity());
            } catch (Exception ex){

            }
        }
    }


    /**
     * Acknowledges a completed purchase if needed and restarts the activity when its first SKU is
     * the premium product; any other purchase state returns at once.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            // The acknowledgement callback is empty, so the restart below does not wait for the
            // result.
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {

            });
        }
        try {
            // Only the first SKU is compared. An empty SKU list throws here and is caught below,
            // which skips the restart.
            if (purchase.getSkus().get(0).equals(getString(R.string.sku_premium))) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    restart();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Prefixes the action with the current event type, e.g. type "IAP_Setting" and "_Show" give
     * "IAP_Setting_Show"; nothing is logged while the type is empty.
     */
    private void logEvent(String action) {
        if (!AppConst.INSTANCE.getTypeEvent().isEmpty()) {
            vlogger(AppConst.INSTANCE.getTypeEvent() + action);
        }
    }


    /**
     * Builds the client with this fragment as purchase listener and starts connecting. The setup
     * and disconnect callbacks take no action, so nothing reconnects here. An exception is printed
     * and leaves billingClient unchanged.
     */
    private void getIap() {
        try {
            billingClient = BillingClient.newBuilder(requireContext())
                    .setListener(this)
                    .enablePendingPurchases().build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Maps a billing code to a readable label logged under "Fail_Check", e.g. USER_CANCELED logs
     * type+"_Failed" with "User_Canceled"; codes not listed, such as OK, leave the label empty.
     */
    private void logEventFailed(String action, int code) {
        String message = "";
        switch (code) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                message = "Service_Timeout";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                message = "Feature_Not_Supported";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                message = "Service_Disconnected";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                message = "User_Canceled";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                message = "Service_Unavailable";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                message = "Billing_Unavailable";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                message = "Item_Unavailable";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                message = "Developer_Error";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                message = "Error";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                message = "Item_Already_Owned";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                message = "Item_Not_Owned";
                break;
        }
        if (!AppConst.INSTANCE.getTypeEvent().isEmpty()) {
            vlogger(AppConst.INSTANCE.getTypeEvent() + action, "Fail_Check", message);
        }
    }

    /**
     * Attaches the success callback after construction, e.g. when the no-argument constructor was
     * used.
     */
    public void setPremiumInterface(PremiumFragment.PremiumInterface premiumInterface) {
        this.premiumInterface = premiumInterface;
    }

    /**
     * Price labels shared by onViewCreated, which fills them from the cache, and the listener in
     * loadItemPrice, which overwrites them with store prices.
     */
    TextView txtNewPrice;
    TextView txtOldPrice;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Glide.with(view)
                .load(R.drawable.img_iap_opt_1_up)
               .into((ImageView) view.findViewById(R.id.ivBannerIapChristmas));
        // Screen analytics run only when an event type is set. The IAP_AfterAds and IAP_Setting
        // entry points skip _Tap but still log _Show and the screen view.
        if (!AppConst.INSTANCE.getTypeEvent().equals("")) {
            if (!AppConst.INSTANCE.getTypeEvent().equals("IAP_AfterAds") && !AppConst.INSTANCE.getTypeEvent().equals("IAP_Setting")) {
                logEvent("_Tap");
            }
            logEvent("_Show");
            setCurrentScreen(AppConst.INSTANCE.getTypeEvent() + "_Screenview");
        }
        // The client is built before the buy listener is attached, so a buy tap finds
        // billingClient already set unless getIap threw.
        getIap();
        ButterKnife.bind(this, view);
        TextView txt_buy_now = view.findViewById(R.id.txt_buy_now);
        ImageView tvNotNow = view.findViewById(R.id.tvNotNow2);
        txtNewPrice = view.findViewById(R.id.txt_new_price);
        txtOldPrice = view.findViewById(R.id.txt_old_price);
        // Premium users see "Purchased", and the buy handler below returns early for them.
        if (AppConst.INSTANCE.isPREMIUM())
            txt_buy_now.setText("Purchased");
        tvNotNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the not-now tap only when constructor labels were given, then passes
                // control to the activity's back handling.
                if (!eventName.isEmpty())
                    vlogger(eventName, eventParam, "IAP_Notnow");
                getActivity().onBackPressed();
            }
        });
        // Reads the installed version name; a missing package is only printed and leaves version
        // empty.
        try {
            if (getContext() != null)
                if (getContext().getPackageManager() != null) {
                    PackageInfo info = getContext().getPackageManager().getPackageInfo(
                            getContext().getPackageName(), 0);
                    version = info.versionName;
                }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Buy tap order: log, debounce, stop for premium users, warn if offline, then purchase.
        // The offline check only shows a toast, and purchaseRemoveAD still runs.
        PhotorTool.clickScaleView(txt_buy_now, (v, event) -> {
            logEvent("_Buy_Tap");
            if (!eventName.isEmpty())
                vlogger(eventName, eventParam, "IAP_Buynow ");
            // The debounce check comes after logging, so taps within 2 s are still logged but do
            // not start another purchase.
            if (!canTouch2())
                return;
            if (AppConst.INSTANCE.isPREMIUM())
                return;
            if (!PhotorTool.haveNetworkConnection(getContext())) {
                Toast.makeText(getContext(), R.string.need_connect, Toast.LENGTH_SHORT).show();
            }
            purchaseRemoveAD();
        });
        // Cached prices from an earlier store lookup appear at once; "1$" is the fallback until a
        // lookup has succeeded.
        String price = Hawk.get("price1", "1$");
        String oldPrice = Hawk.get("priceOld1", "1$");
        txtNewPrice.setText(price);
        txtOldPrice.setText(oldPrice);
        loadItemPrice();
        // If the date fails to parse, the countdown never starts and the digit views keep their
        // layout text.
        try {
            countDown();
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Parses the stored event date and starts a main-thread loop that writes the remaining time
     * every second as two-digit hours, minutes and seconds into six rolling text views.
     */
    private void countDown() throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT2);
        // The parts are joined without zero padding. The pattern's numeric fields are separated by
        // '-', ':' and a space, so a one-digit value such as 3 parses like 03.
        String dates = PrefUtils.getYear(getActivity()) + "-" + PrefUtils.getMonth(getActivity()) + "-" + PrefUtils.getDay(getActivity()) + " " + PrefUtils.getHour(getActivity()) + ":" + PrefUtils.getMinute(getActivity()) + ":" + PrefUtils.getSeconds(getActivity());
        Log.d("dat123", dates);
        Date eventDate = formatter.parse(dates);
        // Views are looked up once here, and the runnable reuses these references on every tick.
        RollingTextView tvHour1c = getView().findViewById(R.id.tvHour1c);
        RollingTextView tvHour2c = getView().findViewById(R.id.tvHour2c);
        RollingTextView tvMinute1c = getView().findViewById(R.id.tvMinute1c);
        RollingTextView tvMinute2c = getView().findViewById(R.id.tvMinute2c);
        RollingTextView tvSecond1c = getView().findViewById(R.id.tvSecond1c);
        RollingTextView tvSecond2c = getView().findViewById(R.id.tvSecond2c);
        // Posted with no delay for an immediate first update; each run then reposts itself after
        // 1000 ms.
        handler.postDelayed(new Runnable() {
            public void run() {
                Date currentDate = new Date();

// Find the difference between the event date and current date using getTime function
                long difference_In_Time = eventDate.getTime() - currentDate.getTime();

// Split the difference into hours, minutes and seconds, using % to keep minutes and seconds within 0..59

                long difference_In_Hours = difference_In_Time / (1000 * 60 * 60);

                // With 3,725,000 ms left: hours 1, minutes 3725000/60000 = 62, 62 % 60 = 2,
                // seconds 3725 % 60 = 5, so the views show 0 1, 0 2, 0 5.
                long difference_In_Mins = (difference_In_Time / (1000 * 60)) % 60;


                long difference_In_Secs = (difference_In_Time / 1000) % 60;

                tvHour1c.setAnimationDuration(400);
                tvHour2c.setAnimationDuration(400);
                tvMinute1c.setAnimationDuration(400);
                tvMinute2c.setAnimationDuration(400);
                tvSecond1c.setAnimationDuration(400);
                tvSecond2c.setAnimationDuration(400);

                tvHour1c.setLetterSpacingExtra(10);
                tvHour2c.setLetterSpacingExtra(10);
                tvMinute1c.setLetterSpacingExtra(10);
                tvMinute2c.setLetterSpacingExtra(10);
                tvSecond1c.setLetterSpacingExtra(10);
                tvSecond2c.setLetterSpacingExtra(10);


                // Hours are not taken modulo anything, so 125 hours puts 12 in the first view and
                // 5 in the second.
                tvHour1c.setText((difference_In_Hours / 10) + "");
                tvHour2c.setText((difference_In_Hours % 10) + "");
                tvMinute1c.setText((difference_In_Mins / 10) + "");
                tvMinute2c.setText((difference_In_Mins % 10) + "");
                tvSecond1c.setText((difference_In_Secs / 10) + "");
                tvSecond2c.setText((difference_In_Secs % 10) + "");
                handler.postDelayed(this, 1000);
            }
        }, 0);

    }


    /**
     * When pop-to-home is set, back opens the home fragment and is consumed; otherwise the default
     * handling applies.
     */
    @Override
    public boolean onBackPressedSupport() {
        logEvent("_Back_Tap");
        if (AppConst.INSTANCE.isPopToHome()) {
            start(HomeFragmentManage.INSTANCE.getHomeFragment());
            return true;
        }
        return super.onBackPressedSupport();
    }

    /**
     * A call within 2000 ms of the last accepted one returns false without moving the timestamp,
     * e.g. accepted at 10,000, rejected at 11,500, accepted at 12,100.
     */
    @Override
    public boolean canTouch2() {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
            return false;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    /**
     * Same scheme with its own timestamp and a 4000 ms window, so buy-tap throttling and failure
     * throttling stay independent.
     */
    @Override
    public boolean canTouch3() {
        if (SystemClock.elapsedRealtime() - mLastClickTime2 < 4000) {
            return false;
        }
        mLastClickTime2 = SystemClock.elapsedRealtime();
        return true;
    }


    /**
     * Looks up the premium SKU as an in-app product and launches the purchase flow for the first
     * returned details; the outcome arrives in onPurchasesUpdated. Any exception, including a null
     * billingClient, is swallowed.
     */
    private void purchaseRemoveAD() {
        try {
            List<String> skuList = new ArrayList();
            skuList.add(getString(R.string.sku_premium));
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(params.build(),
                    (billingResult, skuDetailsList) -> {
                        // The response code is not checked; a null or empty details list ends the
                        // attempt without a message.
                        if (skuDetailsList != null && skuDetailsList.size() > 0) {
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails((skuDetailsList.get(0)))
                                    .build();
                            // The lookup answers asynchronously, so the launch is guarded by
                            // isSafe, and an exception from requireActivity or the launch is
                            // caught.
                            if (isSafe()) {
                                try {
                                    billingClient.launchBillingFlow(requireActivity(), flowParams);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }

                        }
                    });
        } catch (Exception e) {

        }

    }


    /**
     * Asks BillingIapService for the current and old premium SKUs. Matching results replace the
     * labels and are cached in Hawk under "price1" and "priceOld1", which onViewCreated reads on
     * the next visit.
     */
    private void loadItemPrice() {
        ArrayList<String> items = new ArrayList<>();
        items.add(getString(R.string.sku_premium));
        items.add(getString(R.string.sku_premium_old));
        // An unsupported-feature code gets its own message, and every other error code is shown as
        // a connection problem.
        BillingIapService.getInstance().error(responseCode -> {
            if (!isSafe()) {
                return;
            }
            if (getContext() != null) {
                if (responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                    Toast.makeText(getContext(), R.string.iap_not_support_device, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), R.string.need_connect, Toast.LENGTH_SHORT).show();
                }
            }

        })
                .listener(new BillingIapService.IapListener() {
                    @Override
                    public void onListItemOnGooglePlay(int i, List<SkuDetails> lstSku) {
                        if (lstSku != null && !lstSku.isEmpty()) {
                            for (SkuDetails skuDetails : lstSku) {
                                String skuId = skuDetails.getSku();
                                String price = skuDetails.getPrice();
                                // The store callback may run after the view is gone; isSafe guards
                                // both the label updates and the cache writes.
                                if (isSafe()) {
                                    if (skuId.equals(getString(R.string.sku_premium))) {
                                        txtNewPrice.setText(price);
                                        Hawk.put("price1", price);
                                    } else if (skuId.equals(getString(R.string.sku_premium_old))) {
                                        txtOldPrice.setText(price);
                                        Hawk.put("priceOld1", price);
                                    }
                                }

                            }
                        }
                    }

                    @Override
                    public void onPurchaseDone(int resultCode, List<Purchase> lstPurchases) {

                    }
                }).getListItemsOnStore(items);
    }

    /**
     * The catch-all stops a null billingClient, left when getIap never ran or failed, from
     * crashing destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            billingClient.endConnection();
        } catch (Exception e) {

        }
    }

    /**
     * Recreates the host activity by finishing it and starting its own intent again; a failure
     * here is caught by the try block in handlePurchase.
     */
    private void restart() {
        Intent i = getActivity().getIntent();
        getActivity().finish();
        startActivity(i);
    }

}
