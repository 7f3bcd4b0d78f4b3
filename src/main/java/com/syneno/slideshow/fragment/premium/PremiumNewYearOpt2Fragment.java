/*
 * Shows a premium purchase screen with a banner, a new and an old price and a live countdown, and
 * drives a one-item in-app purchase through Play Billing. onViewCreated logs analytics, opens a
 * BillingClient connection in getIap, wires the buy and dismiss buttons, fills prices from the
 * Hawk cache, refreshes them through BillingIapService, and starts a one-second countdown on a
 * main-thread Handler. A buy tap queries the premium SKU and launches the billing flow. Results
 * come back in onPurchasesUpdated, which notifies the PremiumInterface, acknowledges purchased
 * items and relaunches the activity for the premium SKU. billingClient is built in onViewCreated
 * and ended in onDestroy, so purchase calls depend on getIap having run first.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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
 * Registered as the PurchasesUpdatedListener in getIap, so every billing-flow result for
 * billingClient arrives in onPurchasesUpdated.
 */
public class PremiumNewYearOpt2Fragment extends MySupportFragment implements OnCustomClickListener, PurchasesUpdatedListener {
    /**
     * Null until getIap runs in onViewCreated. Used by purchaseRemoveAD and handlePurchase, and
     * closed in onDestroy.
     */
    private BillingClient billingClient;
    private View mView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_premium_new_year_opt2, container, false);
        return mView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the inflated view reference so the fragment does not keep the destroyed hierarchy
        // alive.
        mView = null;
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            logEvent("_Purchased");
            // purchaseSuccess fires at most once per callback, and only if at least one purchase
            // is PURCHASED rather than pending.
            boolean hasCompletedPurchase = false;
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    hasCompletedPurchase = true;
                    break;
                }
            }
            if (hasCompletedPurchase && premiumInterface != null) {
                AppConst.INSTANCE.setShowDialogDraft(true);
                premiumInterface.purchaseSuccess();
            }
            // Acknowledgement runs after the interface callback, for each purchase in the list;
            // handlePurchase skips the ones that are not yet PURCHASED.
            for (int i = 0; i < purchases.size(); i++) {
                handlePurchase(purchases.get(i));
            }
        } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Throttled by canTouch3: a second failure within 4 seconds of the last accepted one
            // is dropped without logging or a dialog.
            if (!canTouch3()) return;
            Log.d("dsk6", "code: " + billingResult.getResponseCode());
            logEventFailed("_Failed", billingResult.getResponseCode());
            DialogFB dialogFB = new DialogFB();
            // Any exception from the dialog is swallowed, for example when the fragment is no
            // longer attached to an activity.
            try {
                dialogFB.showDialogFeedBack(getActivity());
            } catch (Exception e) {

            }
        }
    }

    /**
     * Pending purchases return early. The acknowledgement is sent asynchronously and its result is
     * discarded, so restart can run before it completes.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
        });
        try {

            // Only the first SKU of the purchase is compared. Exceptions such as getString on a
            // detached fragment are caught and printed.
            if (purchase.getSkus().get(0).equals(getString(R.string.sku_premium)) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                restart();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No-arg constructor, used when the framework recreates the fragment. In that case eventName
     * is empty and premiumInterface is null until setPremiumInterface is called.
     */
    public PremiumNewYearOpt2Fragment() {

    }

    /**
     * Bound to the main looper, so countdown ticks run on the UI thread and can update views
     * directly.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public PremiumNewYearOpt2Fragment(String eventName, String eventParam) {
        this.eventName = eventName;
        this.eventParam = eventParam;
    }

    /**
     * Must match the string countDown builds from PrefUtils, or parse throws ParseException.
     */
    private String DATE_FORMAT2 = "yyyy-MM-dd HH:mm:ss";
    /**
     * An empty eventName suppresses the IAP_Notnow and IAP_Buynow logs.
     */
    private String eventName = "", eventParam = "";
    /**
     * When null, a successful purchase skips purchaseSuccess but is still acknowledged.
     */
    private PremiumFragment.PremiumInterface premiumInterface;
    private boolean isFromEdit = false;

    public PremiumNewYearOpt2Fragment(String eventName, String eventParam, PremiumFragment.PremiumInterface premiumInterface) {
        this.eventName = eventName;
        this.eventParam = eventParam;
        this.premiumInterface = premiumInterface;
    }

    /**
     * This variant leaves eventName and eventParam empty.
     */
    public PremiumNewYearOpt2Fragment(boolean isFromEdit, PremiumFragment.PremiumInterface premiumInterface) {
        this.premiumInterface = premiumInterface;
        this.isFromEdit = isFromEdit;
    }

    public void setPremiumInterface(PremiumFragment.PremiumInterface premiumInterface) {
        this.premiumInterface = premiumInterface;
    }

    /**
     * Prefixes the action with the current event type; for example "IAP_Setting" and "_Show" give
     * "IAP_Setting_Show". Nothing is logged when the type is empty.
     */
    private void logEvent(String action) {
        if (!AppConst.INSTANCE.getTypeEvent().isEmpty()) {
            vlogger(AppConst.INSTANCE.getTypeEvent() + action);
        }
    }

    /**
     * Builds a new client each time the view is created, with pending purchases enabled. The
     * connection callbacks take no action, so later queries run whether or not setup succeeded.
     */
    private void getIap() {
        try {
            billingClient = BillingClient.newBuilder(requireContext()).setListener(this).enablePendingPurchases().build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    billingResult.getResponseCode();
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
     * Maps the response code to a readable label and logs it under "Fail_Check". Codes not listed,
     * such as OK, leave the reason empty.
     */
    private void logEventFailed(String action, int responseCode) {
        if (!AppConst.INSTANCE.getTypeEvent().isEmpty()) {
            String reason = "";
            switch (responseCode) {
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                    reason = "Service_Timeout";
                    break;
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    reason = "Billing_Unavailable";
                    break;
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    reason = "Developer_Error";
                    break;
                case BillingClient.BillingResponseCode.ERROR:
                    reason = "Error";
                    break;
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    reason = "Feature_Not_Supported";
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    reason = "Item_Already_Owned";
                    break;
                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                    reason = "Item_Not_Owned";
                    break;
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    reason = "Item_Unavailable";
                    break;
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    reason = "Service_Disconnected";
                    break;
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    reason = "Service_Unavailable";
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    reason = "User_Canceled";
                    break;

            }
            vlogger(AppConst.INSTANCE.getTypeEvent() + action, "Fail_Check", reason);
        }
    }

    /**
     * Assigned in onViewCreated; loadItemPrice's callback writes store prices into them later.
     */
    TextView txtNewPrice, txtOldPrice;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView ivNewYear = view.findViewById(R.id.ivBannerIapNewYear);
        Glide.with(view).load(R.drawable.banner_iap_new_year_opt2).into(ivNewYear);

        // "_Show" and the screen view are logged for any non-empty event type. "_Tap" is skipped
        // for IAP_AfterAds and IAP_Setting.
        if (!AppConst.INSTANCE.getTypeEvent().equals("")) {
            if (!AppConst.INSTANCE.getTypeEvent().equals("IAP_AfterAds") && !AppConst.INSTANCE.getTypeEvent().equals("IAP_Setting")) {
                logEvent("_Tap");
            }
            logEvent("_Show");
            setCurrentScreen(AppConst.INSTANCE.getTypeEvent() + "_Screenview");
        }
        // Runs before the buy button is wired, so billingClient exists before any tap can reach
        // purchaseRemoveAD.
        getIap();
        ButterKnife.bind(this, view);

        TextView txtBuyNow = view.findViewById(R.id.txt_buy_now);

        ImageView tvNotNow = view.findViewById(R.id.tvNotNow2);
        txtNewPrice = view.findViewById(R.id.txt_new_price);
        txtOldPrice = view.findViewById(R.id.txt_old_price);

        // An existing premium user sees "Purchased", and the buy handler also returns early for
        // them.
        if (AppConst.INSTANCE.isPREMIUM()) {
            txtBuyNow.setText("Purchased");
        }
        tvNotNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!eventName.isEmpty()) {
                    vlogger(eventName, eventParam, "IAP_Notnow");
                }
                // Goes through the activity's back handling, which reaches onBackPressedSupport
                // and may route to the home fragment.
                getActivity().onBackPressed();
            }
        });
        try {
            // Reads the installed version name into the version field; a missing package only
            // prints the stack trace.
            if (getContext() != null && getContext().getPackageManager() != null) {
                version = getContext().getPackageManager()
                        .getPackageInfo(getContext().getPackageName(), 0).versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // Analytics are logged before the throttle, so repeated taps are all counted. With no
        // network the toast is shown, but the purchase attempt still goes ahead.
        PhotorTool.clickScaleView(txtBuyNow, (v, event) -> {
            logEvent("_Buy_Tap");

            if (!eventName.isEmpty()) {
                vlogger(eventName, eventParam, "IAP_Buynow ");
            }
            if (!canTouch2()) return;
            if (AppConst.INSTANCE.isPREMIUM()) return;
            if (!PhotorTool.haveNetworkConnection(getContext())) {
                Toast.makeText(getContext(), R.string.need_connect, Toast.LENGTH_SHORT).show();

            }
            purchaseRemoveAD();


        });
        // Shows the prices cached by an earlier loadItemPrice, or "1$" if none were ever stored,
        // until the store replies.
        String price1 = Hawk.get("price1", "1$");
        String priceOld1 = Hawk.get("priceOld1", "1$");
        txtNewPrice.setText(price1);
        txtOldPrice.setText(priceOld1);
        loadItemPrice();
        // ParseException occurs when the stored end-time parts do not form a valid date; the
        // countdown then never starts.
        try {
            countDown();
        } catch (ParseException e) {

            e.printStackTrace();
        }

    }

    /**
     * Parses the stored end time, then posts a tick that runs at once and reposts itself every
     * 1000 ms for as long as the handler runs it. Each tick splits the remaining milliseconds into
     * two-digit hours, minutes and seconds.
     */
    private void countDown() throws ParseException {

        SimpleDateFormat formatter2 = new SimpleDateFormat(DATE_FORMAT2);
        // Each part comes from PrefUtils unpadded; numeric fields in SimpleDateFormat still parse
        // single-digit values.
        String strDate = PrefUtils.getYear(getActivity()) + "-" + PrefUtils.getMonth(getActivity()) + "-" + PrefUtils.getDay(getActivity()) + " " + PrefUtils.getHour(getActivity()) + ":" + PrefUtils.getMinute(getActivity()) + ":" + PrefUtils.getSeconds(getActivity());
        Log.d("dat123", strDate);
        final Date timeEnd = formatter2.parse(strDate);

        // getView is non-null here because countDown is only called from onViewCreated.
        RollingTextView tvHour1 = getView().findViewById(R.id.tvHour1c);
        RollingTextView tvHour2 = getView().findViewById(R.id.tvHour2c);
        RollingTextView tvMinute1 = getView().findViewById(R.id.tvMinute1c);
        RollingTextView tvMinute2 = getView().findViewById(R.id.tvMinute2c);
        RollingTextView tvSecond1 = getView().findViewById(R.id.tvSecond1c);
        RollingTextView tvSecond2 = getView().findViewById(R.id.tvSecond2c);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Date currentDate = new Date();
                long diff = timeEnd.getTime() - currentDate.getTime();
                // Example: diff 5,025,000 ms gives hour 1, minute 83 % 60 = 23 and second 5025 %
                // 60 = 45, displayed as 01:23:45.
                long hour = (diff / 3600000);
                long minute = (diff / 60000) % 60;
                long second = (diff / 1000L) % 60;
                tvHour1.setAnimationDuration(400);
                tvHour2.setAnimationDuration(400);
                tvMinute1.setAnimationDuration(400);
                tvMinute2.setAnimationDuration(400);
                tvSecond1.setAnimationDuration(400);
                tvSecond2.setAnimationDuration(400);
                tvHour1.setLetterSpacingExtra(10);
                tvHour2.setLetterSpacingExtra(10);
                tvMinute1.setLetterSpacingExtra(10);
                tvMinute2.setLetterSpacingExtra(10);
                tvSecond1.setLetterSpacingExtra(10);
                tvSecond2.setLetterSpacingExtra(10);
                // Hours above 99 put more than one digit in the first view; for example 125 shows
                // "12" and "5". After timeEnd passes, diff is negative and the digits become
                // negative numbers.
                tvHour1.setText(hour / 10 + "");
                tvHour2.setText(hour % 10 + "");
                tvMinute1.setText(minute / 10 + "");
                tvMinute2.setText(minute % 10 + "");
                tvSecond1.setText(second / 10 + "");
                tvSecond2.setText(second % 10 + "");
                handler.postDelayed(this, 1000);
            }
        }, 0);

    }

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
     * Separate timestamps keep the 2-second buy throttle and the 4-second failure throttle
     * independent.
     */
    private long mLastClickTime = 0;
    private long mLastClickTime2 = 0;

    @Override
    public boolean canTouch2() {
        // The timestamp only updates on acceptance. A tap at 10,000 ms is accepted, one at 11,500
        // ms is rejected, and one at 12,000 ms is accepted.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
            return false;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    @Override
    public boolean canTouch3() {
        if (SystemClock.elapsedRealtime() - mLastClickTime2 < 4000) {
            return false;
        }
        mLastClickTime2 = SystemClock.elapsedRealtime();
        return true;
    }

    /**
     * Queries details for the premium SKU as an in-app item and launches the flow with the first
     * result if the fragment is still usable. A null or empty result does nothing, and the
     * response code is not checked.
     */
    private void purchaseRemoveAD() {
        try {
            List<String> skuList = new ArrayList<>();
            skuList.add(getString(R.string.sku_premium));

            SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
            skuDetailsParamsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), (billingResult, skuDetailsList) -> {
                if (skuDetailsList != null && skuDetailsList.size() > 0) {

                    SkuDetails skuDetails = skuDetailsList.get(0);

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .build();
                    if (isSafe()) {
                        try {
                            billingClient.launchBillingFlow(requireActivity(), billingFlowParams);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        } catch (Exception ignored) {

        }
    }

    String version = "";

    /**
     * Asks BillingIapService for both the premium and the old SKU. Errors show a toast, and
     * successful results update the labels and the Hawk cache read on the next open.
     */
    private void loadItemPrice() {
        ArrayList<String> listItem = new ArrayList<>();
        listItem.add(getString(R.string.sku_premium));
        listItem.add(getString(R.string.sku_premium_old));

        // FEATURE_NOT_SUPPORTED shows the unsupported-device toast; every other error code shows
        // the connection toast.
        BillingIapService.getInstance().error(billingResponse -> {
            if (!isSafe()) {
                return;
            }
            if (getContext() != null) {
                if (billingResponse == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                    Toast.makeText(getContext(), R.string.iap_not_support_device, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), R.string.need_connect, Toast.LENGTH_SHORT).show();
                }
            }

        }).listener(new BillingIapService.IapListener() {
            @Override
            public void onPurchaseDone(int resultCode, List<Purchase> purchases) {

            }

            @Override
            public void onListItemOnGooglePlay(int responseCode, List<SkuDetails> skuDetailsList) {
                if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                    //Nothing to do
                } else {
                    String itemSku, itemPrice;

                    for (SkuDetails skuDetails : skuDetailsList) {
                        itemSku = skuDetails.getSku();
                        itemPrice = skuDetails.getPrice();
                        // Rechecked for each item because the callback may arrive after the
                        // fragment has left the screen.
                        if (!isSafe()) {
                            return;
                        }
                        // SKUs other than the two requested are ignored.
                        if (itemSku.equals(getString(R.string.sku_premium))) {
                            txtNewPrice.setText(itemPrice);
                            Hawk.put("price1", itemPrice);
                        } else if (itemSku.equals(getString(R.string.sku_premium_old))) {
                            txtOldPrice.setText(itemPrice);
                            Hawk.put("priceOld1", itemPrice);

                        }
                    }
                }
            }
        }).getListItemsOnStore(listItem);
    }

    @Override
    public void OnCustomClick(View v, MotionEvent ev) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // billingClient is null if the view was never created; the resulting exception is
            // ignored.
            billingClient.endConnection();
        } catch (Exception ignored) {

        }
    }

    /**
     * Finishes the hosting activity and starts it again with its own launch intent. A null
     * activity throws, and handlePurchase's try block catches that.
     */
    private void restart() {
        Intent intent = getActivity().getIntent();
        getActivity().finish();
        startActivity(intent);
    }
}
