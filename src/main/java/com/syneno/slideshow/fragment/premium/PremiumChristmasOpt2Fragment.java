/*
 * Shows a seasonal premium upsell screen with a live countdown, and sells the premium in-app item
 * through the Play Billing client. onViewCreated loads the banner, logs analytics, opens a
 * BillingClient connection, wires the buy and not-now buttons, shows cached prices and then
 * refreshes them from the store, and starts a once-per-second countdown. A buy tap queries the
 * premium SKU and launches the billing flow. The result comes back to onPurchasesUpdated, which
 * notifies premiumInterface, acknowledges each purchase and relaunches the activity once the
 * premium SKU is purchased. The billingClient built in getIap is shared by the purchase and
 * acknowledge paths and is closed in onDestroy.
 */
package com.syneno.slideshow.fragment.premium;

import android.content.Intent;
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
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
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

public class PremiumChristmasOpt2Fragment extends MySupportFragment implements OnCustomClickListener, PurchasesUpdatedListener {

    /**
     * Bound to the main looper, so the countdown runnable, which reposts itself every second,
     * always updates its views on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pattern countDown uses to parse the event date it assembles from the PrefUtils year, month,
     * day, hour, minute and second parts.
     */
    private String DATE_FORMAT2 = "yyyy-MM-dd HH:mm:ss";
    /**
     * Told about a successful purchase; it may be null, so onPurchasesUpdated checks it before
     * calling purchaseSuccess.
     */
    private PremiumFragment.PremiumInterface premiumInterface;
    /**
     * Together with eventParam, this feeds the extra analytics sent by the buy and not-now
     * buttons; an empty eventName turns those logs off.
     */
    private String eventName = "";
    private String eventParam = "";
    private boolean isFromEdit = false;
    /**
     * Filled in onViewCreated from the installed package's versionName; it stays empty if the
     * lookup fails.
     */
    private String version = "";
    /**
     * These price views first show the Hawk-cached prices and are then overwritten by
     * loadItemPrice when the store answers.
     */
    TextView txtOldPrice;
    TextView txtNewPrice;
    /**
     * Created in getIap with this fragment as purchase listener, used by purchaseRemoveAD and
     * handlePurchase, and ended in onDestroy.
     */
    private BillingClient billingClient;

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        /// xử lý mua thành công
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && list != null) {
            // Logged once per successful callback, however many purchases the list holds.
            logEvent("_Purchased");
            // Only purchases in the PURCHASED state count here; pending ones do not trigger
            // purchaseSuccess.
            boolean purchased = false;
            for (Purchase purchase : list) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    purchased = true;
                    break;
                }
            }
            if (purchased && null != premiumInterface) {
                // The draft-dialog flag is set before the callback runs, so code reacting to
                // purchaseSuccess already sees it.
                AppConst.INSTANCE.setShowDialogDraft(true);
                premiumInterface.purchaseSuccess();
            }
            // Every returned purchase, pending ones included, goes through handlePurchase, so each
            // one is sent for acknowledgement.
            for (int i = 0; i < list.size(); i++) {
                handlePurchase(list.get(i));
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // already owned: nothing to report

        } else {

            // canTouch3 lets a failure through at most once per 4 seconds. For example, failures
            // at 10 s, 12 s and 15 s: the first and third are logged and open the feedback dialog,
            // and the second is dropped.
            if (!canTouch3()) {
                return;
            }
            Log.d("dsk6", "code: " + billingResult.getResponseCode());
            logEventFailed("_Failed", billingResult.getResponseCode());

            DialogFB dialogFeedBack = new DialogFB();
            // Errors from showing the dialog, such as when the fragment is no longer attached, are
            // swallowed so the billing callback cannot crash.
            try {
                dialogFeedBack.showDialogFeedBack(getActivity());
            } catch (Exception ex) {

            }

        }
    }

    /**
     * Acknowledges the purchase by its token, then relaunches the activity when the first SKU of a
     * PURCHASED purchase is the premium SKU.
     */
    private void handlePurchase(Purchase purchase) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = billingResult -> {

        };
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
        // The try block catches, for example, an empty SKU list (get(0) throws) or getString
        // failing on a detached fragment.
        try {
            if (purchase.getSkus().get(0).equals(getString(R.string.sku_premium))) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    restart();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public PremiumChristmasOpt2Fragment() {
    }

    /**
     * The constructors only store analytics names, the purchase callback or the edit flag; fields
     * they leave out keep their defaults of empty strings, false and null.
     */
    public PremiumChristmasOpt2Fragment(String eventName, String eventParam) {
        this.eventName = eventName;
        this.eventParam = eventParam;
    }

    public PremiumChristmasOpt2Fragment(String eventName, String eventParam, PremiumFragment.PremiumInterface premiumInterface) {
        this.eventName = eventName;
        this.eventParam = eventParam;
        this.premiumInterface = premiumInterface;
    }

    public PremiumChristmasOpt2Fragment(boolean isFromEdit, PremiumFragment.PremiumInterface premiumInterface) {
        this.premiumInterface = premiumInterface;
        this.isFromEdit = isFromEdit;
    }

    public void setPremiumInterface(PremiumFragment.PremiumInterface premiumInterface) {
        this.premiumInterface = premiumInterface;
    }

    /**
     * Logs the current event type with the action appended, e.g. type "IAP_Setting" with "_Show"
     * logs "IAP_Setting_Show"; nothing is logged while the type is empty.
     */
    private void logEvent(String action) {
        if (!AppConst.INSTANCE.getTypeEvent().isEmpty()) {
            vlogger(AppConst.INSTANCE.getTypeEvent() + action);
        }
    }

    /**
     * Builds the client with pending purchases enabled, so purchase results reach
     * onPurchasesUpdated, and starts the service connection asynchronously. The state callbacks
     * take no action, and exceptions leave billingClient as it was.
     */
    private void getIap() {
        try {
            billingClient = BillingClient.newBuilder(requireContext())
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
            final BillingClient finalBillingClient = billingClient;
            finalBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    billingResult.getResponseCode();
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Turns a billing response code into a readable name and logs it under the "Fail_Check"
     * parameter. For example, USER_CANCELED with type "IAP_Setting" logs event
     * "IAP_Setting_Failed" with value "User_Canceled". Codes not listed log an empty value.
     */
    private void logEventFailed(String action, int responseCode) {
        if (!AppConst.INSTANCE.getTypeEvent().isEmpty()) {
            String errorString = "";
            switch (responseCode) {
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    errorString = "Service_Disconnected";
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    errorString = "User_Canceled";
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    errorString = "Item_Already_Owned";
                    break;
                case BillingClient.BillingResponseCode.ERROR:
                    errorString = "Error";
                    break;
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    errorString = "Developer_Error";
                    break;
                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                    errorString = "Item_Not_Owned";
                    break;
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    errorString = "Item_Unavailable";
                    break;
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    errorString = "Billing_Unavailable";
                    break;
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    errorString = "Service_Unavailable";
                    break;
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                    errorString = "Service_Timeout";
                    break;
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    errorString = "Feature_Not_Supported";
                    break;
                default:
                    errorString = "";
                    break;
            }
            vlogger(AppConst.INSTANCE.getTypeEvent() + action, "Fail_Check", errorString);
        }
    }
    /**
     * Holds the inflated layout between onCreateView and onDestroyView, where it is cleared.
     */
    private View mView;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        mView = inflater.inflate(R.layout.fragment_premium_christmas_opt2, container, false);
        return mView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ImageView ivBackground = view.findViewById(R.id.ivBannerIapChristmas);
        // Glide.with(view) ties the banner load to this view's lifecycle.
        Glide.with(view).load(R.drawable.img_iap_opt2_up).into(ivBackground);
        // Analytics run only when an event type is set. "_Tap" is skipped for the IAP_AfterAds and
        // IAP_Setting types, while "_Show" and the screen view are always sent.
        if (!AppConst.INSTANCE.getTypeEvent().equals("")) {
            if (!AppConst.INSTANCE.getTypeEvent().equals("IAP_AfterAds")
                    && !AppConst.INSTANCE.getTypeEvent().equals("IAP_Setting")) {
                logEvent("_Tap");
            }

            logEvent("_Show");

            setCurrentScreen(AppConst.INSTANCE.getTypeEvent() + "_Screenview");
        }

        // The billing connection starts before the buy button is wired, so billingClient exists by
        // the time a tap can reach purchaseRemoveAD.
        getIap();
        ButterKnife.bind(this, view);
        TextView txtBuyNow = view.findViewById(R.id.txt_buy_now);

        ImageView tvNotNow = view.findViewById(R.id.tvNotNow2);

        txtNewPrice = view.findViewById(R.id.txt_new_price);
        txtOldPrice = view.findViewById(R.id.txt_old_price);
        // An already-premium user sees "Purchased", and the buy handler below returns early for
        // them.
        if (AppConst.INSTANCE.isPREMIUM()) {
            txtBuyNow.setText("Purchased");
        }

        tvNotNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the not-now choice only when an event name was supplied, then leaves the
                // screen through the activity's back handling.
                if (!eventName.isEmpty())
                    vlogger(eventName, eventParam, "IAP_Notnow");
                getActivity().onBackPressed();
            }
        });

        // The version lookup is guarded against a missing context or package manager; a
        // NameNotFoundException is only printed.
        try {
            if (getContext() != null
                    && getContext().getPackageManager() != null)
                version = getContext().getPackageManager().getPackageInfo(getContext()
                        .getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        PhotorTool.clickScaleView(txtBuyNow, (view1, motionEvent) -> {


            // Tap analytics run before the debounce, so even taps that canTouch2 rejects are
            // logged.
            logEvent("_Buy_Tap");
            if (!eventName.isEmpty())
                vlogger(eventName, eventParam, "IAP_Buynow ");

            // canTouch2 drops repeat taps within 2 seconds, so one tap cannot open several billing
            // flows.
            if (!canTouch2()) {
                return;
            }
            if (AppConst.INSTANCE.isPREMIUM()) {

                return;
            }
            if (!PhotorTool.haveNetworkConnection(getContext())) {
                Toast.makeText(getContext(), R.string.need_connect, Toast.LENGTH_SHORT).show();
            }

            purchaseRemoveAD();



        });
        // Prices saved by the previous loadItemPrice run, or "1$" before any store answer, shown
        // until the store returns current values.
        String price=Hawk.get("price1", "1$");
        String oldPrice=Hawk.get("priceOld1", "1$");
        txtNewPrice.setText(price);
        txtOldPrice.setText(oldPrice);
        loadItemPrice();

        // If the stored event date cannot be parsed, the error is printed and no countdown runs.
        try {
            countDown();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the event time from the saved date parts and, every second, splits the remaining
     * milliseconds into hours, minutes and seconds, one digit per RollingTextView.
     */
    private void countDown() throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT2);
        String dateTime = PrefUtils.getYear(getActivity()) + "-" + PrefUtils.getMonth(getActivity()) + "-" + PrefUtils.getDay(getActivity())
                + " " + PrefUtils.getHour(getActivity()) + ":" + PrefUtils.getMinute(getActivity()) + ":" + PrefUtils.getSeconds(getActivity());
        Log.d("dat123", dateTime);
        final Date eventDate = format.parse(dateTime);

        RollingTextView tvHour1c = getView().findViewById(R.id.tvHour1c);
        RollingTextView tvHour2c = getView().findViewById(R.id.tvHour2c);
        RollingTextView tvMinute1c = getView().findViewById(R.id.tvMinute1c);
        RollingTextView tvMinute2c = getView().findViewById(R.id.tvMinute2c);
        RollingTextView tvSecond1c = getView().findViewById(R.id.tvSecond1c);
        RollingTextView tvSecond2c = getView().findViewById(R.id.tvSecond2c);

        // Posted with zero delay, so the first tick runs at once; each run then reposts itself
        // 1000 ms later and reapplies the animation settings.
        handler.postDelayed(new Runnable() {
            public void run() {
                Date date = new Date();
                long countDown = eventDate.getTime() - date.getTime();
                // Example: 3,725,000 ms remaining gives second 3725 % 60 = 5, minute 62 % 60 = 2
                // and hour 1, shown as 0 1 : 0 2 : 0 5. Hours are not wrapped, so 125 hours puts
                // "12" in the first hour view.
                long second = countDown / 1000 % 60;
                long minute = countDown / (60 * 1000) % 60;
                long hour = countDown / (60 * 60 * 1000);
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

                tvHour1c.setText(hour / 10 + "");
                tvHour2c.setText(hour % 10 + "");
                tvMinute1c.setText(minute / 10 + "");
                tvMinute2c.setText(minute % 10 + "");
                tvSecond1c.setText(second / 10 + "");
                tvSecond2c.setText(second % 10 + "");
                handler.postDelayed(this, 1000);
            }
        }, 0);

    }


    @Override
    public void OnCustomClick(View v, MotionEvent e) {

    }


    @Override
    public boolean onBackPressedSupport() {
        // Logs the back tap. When pop-to-home is set, it opens the home fragment and consumes the
        // event; otherwise default back handling applies.
        logEvent("_Back_Tap");
        if (AppConst.INSTANCE.isPopToHome()) {
            start(HomeFragmentManage.INSTANCE.getHomeFragment());
            return true;
        }
        return super.onBackPressedSupport();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Wrapped in a try because billingClient stays null if getIap failed before building
            // it.
            billingClient.endConnection();
        } catch (Exception ex) {

        }

    }

    /**
     * Starts at 0, so the first tap passes whenever the time since boot exceeds 2000 ms.
     */
    private long mLastClickTime = 0;

    /**
     * Returns true at most once per 2000 ms and stores the time only on success. Taps at 10.0 s,
     * 11.5 s and 12.1 s give true, false, true, since 12.1 − 10.0 = 2.1 s.
     */
    public boolean canTouch2() {

        long currentClickTime = SystemClock.elapsedRealtime();

        long elapsedTime = currentClickTime - mLastClickTime;
        if (elapsedTime < 2000) {
            return false;
        }

        mLastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    /**
     * Separate timestamp, so the failure throttle in canTouch3 does not interfere with the buy-tap
     * debounce.
     */
    private long mLastClickTime2 = 0;

    public boolean canTouch3() {

        long currentClickTime = SystemClock.elapsedRealtime();

        long elapsedTime = currentClickTime - mLastClickTime2;
        if (elapsedTime < 4000) {
            return false;
        }

        mLastClickTime2 = SystemClock.elapsedRealtime();
        return true;
    }

    /**
     * Queries the premium SKU as an in-app item and launches the billing flow for the first
     * details returned, but only when the fragment is still in a usable state. An empty or null
     * result does nothing. The purchase outcome arrives in onPurchasesUpdated.
     */
    private void purchaseRemoveAD() {
        try {
            List<String> skuList = new ArrayList<>();
            skuList.add(getString(R.string.sku_premium));

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

            final BillingClient finalBillingClient = billingClient;

            billingClient.querySkuDetailsAsync(params.build(),
                    (billingResult, skuDetailsList) -> {

                        if (skuDetailsList != null && skuDetailsList.size() > 0) {

                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetailsList.get(0))
                                    .build();
                            if (isSafe()) {
                                try {
                                    finalBillingClient.launchBillingFlow(requireActivity(), flowParams);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }

                    }
            );



        } catch (Exception ex) {

        }


    }

    /**
     * Requests details for the current and the old premium SKU through BillingIapService. Errors
     * toast either a device-not-supported message or a need-connection message. Prices for either
     * SKU update their view and the Hawk cache that onViewCreated reads on the next open; other
     * SKUs are ignored.
     */
    private void loadItemPrice() {
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(getString(R.string.sku_premium));
        skuList.add(getString(R.string.sku_premium_old));
        BillingIapService.getInstance().error(errorCode -> {

            if (!isSafe()) {
                return;
            }
            if (getContext() != null) {
                if (errorCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                    Toast.makeText(getContext(), R.string.iap_not_support_device, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), R.string.need_connect, Toast.LENGTH_SHORT).show();

                }
            }

        }).listener(new BillingIapService.IapListener() {
            @Override
            public void onPurchaseDone(int errorCode, List<Purchase> purchases) {

            }

            @Override
            public void onListItemOnGooglePlay(int errorCode, List<SkuDetails> skuDetailsList) {
                if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                    for (SkuDetails sk : skuDetailsList) {
                        String sku = sk.getSku();
                        String price = sk.getPrice();
                        // The isSafe check guards both getString and the view updates, because
                        // this callback can arrive after the fragment is gone.
                        if (isSafe()) {
                            if (sku.equals(getString(R.string.sku_premium))) {
                                txtNewPrice.setText(price);
                                Hawk.put("price1", price);

                            } else if (sku.equals(getString(R.string.sku_premium_old))) {
                                txtOldPrice.setText(price);
                                Hawk.put("priceOld1", price);
                            }
                        }

                    }
                }


            }
        }).getListItemsOnStore(skuList);
    }

    /**
     * Finishes the host activity and starts it again with the same intent it was launched with.
     */
    private void restart() {
        Intent intent = getActivity().getIntent();
        getActivity().finish();
        startActivity(intent);
    }
}
