/*
 * Shows an upsell screen for one in-app product, with its current and old price and a running
 * countdown. When the view is created, it logs screen events, opens a BillingClient that reports
 * purchases back to this fragment, and wires the buy and not-now buttons. It then shows cached
 * prices from Hawk, refreshes them through BillingIapService and starts a once-per-second
 * countdown on a main-thread handler. A buy tap queries the product and launches the billing flow;
 * onPurchasesUpdated notifies premiumInterface, acknowledges purchases and, for the premium SKU,
 * restarts the activity. The client built in onViewCreated is ended in onDestroy.
 */
package com.syneno.slideshow.fragment.premium;

import android.annotation.SuppressLint;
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

public class PremiumFragmentRemote extends MySupportFragment implements OnCustomClickListener, PurchasesUpdatedListener {

    private View mView;
    /**
     * Built in getIap and used by purchaseRemoveAD and handlePurchase; onDestroy ends it inside a
     * try, so a client that was never built only causes a swallowed exception there.
     */
    private BillingClient billingClient;
    TextView txtNewPrice;
    TextView txtOldPrice;

    /**
     * elapsedRealtime stamps for two throttles: mLastClickTime drives the 2000 ms buy-tap window
     * in canTouch2, mLastClickTime2 the 4000 ms failure window in canTouch3; starting at 0 lets
     * the first call through.
     */
    private long mLastClickTime = 0, mLastClickTime2 = 0;
    /**
     * Bound to the main looper so countdown ticks can touch the RollingTextViews directly.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Pattern the PrefUtils date parts are joined into before parsing in countDown.
     */
    private String DATE_FORMAT2 = "yyyy-MM-dd HH:mm:ss";
    /**
     * When eventName is non-empty, the not-now and buy taps are also logged through vlogger with
     * this name and eventParam; constructors that don't set it leave it empty and skip that
     * logging.
     */
    private String eventName = "";
    private String eventParam = "";
    private boolean isFromEdit = false;
    private String version = "";
    /**
     * Gets purchaseSuccess after a completed purchase; stays null with the no-argument constructor
     * until setPremiumInterface is called, and then success is only logged.
     */
    private PremiumFragment.PremiumInterface premiumInterface;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        mView = inflater.inflate(R.layout.fragment_premium2, container, false);

        return mView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the reference so the fragment no longer holds the destroyed view hierarchy.
        mView = null;
    }

    /**
     * BillingClient calls this after launchBillingFlow; there are three outcomes: OK with a list,
     * ITEM_ALREADY_OWNED which is ignored, and everything else, including USER_CANCELED, which
     * goes to the failure branch.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            // One PURCHASED entry is enough to report success once, however many purchases arrive;
            // pending ones don't count.
            boolean purchased = false;
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    purchased = true;
                    break;
                }
            }

            if (purchased) {
                logEvent("_Purchased");

                if (premiumInterface != null) {
                    // The draft-dialog flag is set before purchaseSuccess runs, so the callback
                    // already sees it.
                    AppConst.INSTANCE.setShowDialogDraft(true);
                    premiumInterface.purchaseSuccess();
                }
            }

            // Every purchase, pending or not, goes to handlePurchase, which skips anything not
            // PURCHASED.
            for (int i = 0; i < purchases.size(); i++) {
                handlePurchase(purchases.get(i));
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Already owned: nothing to report.
        } else {
            // Failures within 4000 ms of the last accepted one are dropped: errors at 10 s and 12
            // s log only once, while one at 15 s is logged again.
            if (!canTouch3()) {
                return;
            }

            Log.d("dsk6", "code: " + billingResult.getResponseCode());
            logEventFailed("_Failed", billingResult.getResponseCode());
            // The feedback dialog opens for each accepted failure, a user cancel included.
            new DialogFB().showDialogFeedBack(getActivity());
            // Handle any other error codes.
        }
    }

    /**
     * Acknowledges an unacknowledged PURCHASED purchase, then restarts the activity if its first
     * SKU is the premium one. The acknowledgement runs asynchronously and its result is ignored;
     * the restart doesn't wait for it. The try catches an empty SKU list, getString on a detached
     * fragment and failures inside restart.
     */
    private void handlePurchase(@NonNull Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                // Handle the result of the acknowledgement.
            });
        }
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

    /**
     * Fragments need a public no-argument constructor so the system can re-create them; this one
     * leaves eventName empty and premiumInterface null.
     */
    public PremiumFragmentRemote() {

    }

    /**
     * Sets only the event pair, so purchase success reaches no interface unless
     * setPremiumInterface is called.
     */
    public PremiumFragmentRemote(String eventName, String eventParam) {
        this.eventName = eventName;
        this.eventParam = eventParam;
    }


    public PremiumFragmentRemote(String eventName, String eventParam, PremiumFragment.PremiumInterface premiumInterface) {
        this.eventName = eventName;
        this.eventParam = eventParam;
        this.premiumInterface = premiumInterface;
    }

    /**
     * Leaves eventName empty, so the per-button vlogger calls keyed on it are skipped.
     */
    public PremiumFragmentRemote(boolean isFromEdit, PremiumFragment.PremiumInterface premiumInterface) {
        this.premiumInterface = premiumInterface;
        this.isFromEdit = isFromEdit;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            billingClient.endConnection();
        } catch (Exception e) {

        }
    }

    /**
     * Must be called before a purchase completes for purchaseSuccess to be delivered.
     */
    public void setPremiumInterface(PremiumFragment.PremiumInterface premiumInterface) {
        this.premiumInterface = premiumInterface;
    }

    /**
     * Prefixes the name with the current event type, e.g. type "IAP_Setting" plus "_Show" logs
     * "IAP_Setting_Show"; an empty type logs nothing.
     */
    private void logEvent(String name) {
        if (!AppConst.INSTANCE.getTypeEvent().isEmpty()) {
            vlogger(AppConst.INSTANCE.getTypeEvent() + name);
        }
    }

    /**
     * Registers this fragment as the PurchasesUpdatedListener and enables pending purchases.
     * Neither connection callback changes any state, so purchaseRemoveAD relies on setup having
     * finished before the user taps buy.
     */
    private void getIap() {
        try {
            billingClient = BillingClient.newBuilder(requireContext()).setListener(this)
                    .enablePendingPurchases().build();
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
     * Turns a billing response code into a readable reason and logs it under the prefixed name
     * with "Fail_Check". For example, USER_CANCELED with type "IAP_Setting" gives
     * "IAP_Setting_Failed", "Fail_Check", "User_Canceled". Codes not listed, such as OK, log an
     * empty reason.
     */
    private void logEventFailed(String name, int errorCode) {
        String reason = "";
        if (!AppConst.INSTANCE.getTypeEvent().isEmpty()) {
            switch (errorCode) {
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    reason = "Feature_Not_Supported";
                    break;
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    reason = "Service_Disconnected";
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    reason = "User_Canceled";
                    break;
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    reason = "Service_Unavailable";
                    break;
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    reason = "Billing_Unavailable";
                    break;
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    reason = "Item_Unavailable";
                    break;
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    reason = "Developer_Error";
                    break;
                case BillingClient.BillingResponseCode.ERROR:
                    reason = "Error";
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    reason = "Item_Already_Owned";
                    break;
                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                    reason = "Item_Not_Owned";
                    break;
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                    reason = "Service_Timeout";
                    break;
                default:
                    break;
            }
            vlogger(AppConst.INSTANCE.getTypeEvent() + name, "Fail_Check", reason);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (!AppConst.INSTANCE.getTypeEvent().equals("")) {
            // Entry types IAP_AfterAds and IAP_Setting log only "_Show"; every other non-empty
            // type logs "_Tap" as well.
            if (!AppConst.INSTANCE.getTypeEvent().equals("IAP_AfterAds") && !AppConst.INSTANCE.getTypeEvent().equals("IAP_Setting")) {
                logEvent("_Tap");
            }
            logEvent("_Show");
            setCurrentScreen(AppConst.INSTANCE.getTypeEvent() + "_Screenview");
        }

        // Built before the buy handler is set, so the client exists by the first tap.
        getIap();

        ButterKnife.bind(this, view);
        TextView txtNotNow = view.findViewById(R.id.txt_not_now);
        TextView txtBuyNow = view.findViewById(R.id.txt_buy_now);
        TextView txtNotNow2 = view.findViewById(R.id.tvNotNow2);


        txtNewPrice = view.findViewById(R.id.txt_new_price);
        txtOldPrice = view.findViewById(R.id.txt_old_price);

        // Changes only the label; the buy handler separately returns early for premium users.
        if (AppConst.INSTANCE.isPREMIUM()) txtBuyNow.setText("Purchased");

        txtNotNow2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!eventName.isEmpty()) {
                    vlogger(eventName, eventParam, "IAP_Notnow");
                }
                getActivity().onBackPressed();
            }
        });

        txtNotNow.setOnClickListener(v -> {
            if (!eventName.isEmpty()) {
                vlogger(eventName, eventParam, "IAP_Notnow");
            }
            getActivity().onBackPressed();
        });


        // A failed package lookup is only printed and leaves version empty.
        try {
            if (getContext() != null && getContext().getPackageManager() != null) {
                PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                version = info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // Tap events are logged before the throttle, so taps that canTouch2 rejects within 2 s are
        // still counted. Premium users stop after logging. Without a network a toast is shown, but
        // purchaseRemoveAD still runs.
        PhotorTool.clickScaleView(txtBuyNow, (view1, event) -> {
            logEvent("_Buy_Tap");

            if (!eventName.isEmpty()) {
                vlogger(eventName, eventParam, "IAP_Buynow ");
            }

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

        // Cached prices, defaulting to "1$", show at once until loadItemPrice replaces and
        // re-caches them.
        String priceNew = Hawk.get("price1", "1$");
        String priceOld = Hawk.get("priceOld1", "1$");

        txtNewPrice.setText(priceNew);
        txtOldPrice.setText(priceOld);
        loadItemPrice();
        try {
            // If the stored date parts don't match the pattern, the exception is only printed and
            // no countdown starts.
            countDown();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the target time from the stored year, month, day, hour, minute and second, then posts
     * a tick at once and every second after that, splitting the remaining time into digit pairs.
     * Example: diff 3,725,000 ms gives hours 1, minutes 62 % 60 = 2, seconds 3725 % 60 = 5, shown
     * as 01:02:05. With 123 hours, the first hour view shows "12".
     */
    private void countDown() throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT2);
        String selectDate = PrefUtils.getYear(getActivity()) + "-" + PrefUtils.getMonth(getActivity()) + "-" + PrefUtils.getDay(getActivity()) + " "
                + PrefUtils.getHour(getActivity()) + ":" + PrefUtils.getMinute(getActivity()) + ":" + PrefUtils.getSeconds(getActivity());

        Log.d("dat123", selectDate);

        Date eventDate = dateFormat.parse(selectDate);
        // getView() is non-null here because this runs from onViewCreated.
        RollingTextView tvHour1c = getView().findViewById(R.id.tvHour1c);
        RollingTextView tvHour2c = getView().findViewById(R.id.tvHour2c);
        RollingTextView tvMinute1c = getView().findViewById(R.id.tvMinute1c);
        RollingTextView tvMinute2c = getView().findViewById(R.id.tvMinute2c);
        RollingTextView tvSecond1c = getView().findViewById(R.id.tvSecond1c);
        RollingTextView tvSecond2c = getView().findViewById(R.id.tvSecond2c);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Date currentDate = new Date();

                long diff = eventDate.getTime() - currentDate.getTime();
                long hours = diff / 3600000;
                long minute = diff / 60000 % 60;
                long seconds = diff / 1000 % 60;


                // Duration and spacing are set again on every tick with the same values.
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
                tvHour1c.setText("" + hours / 10);
                tvHour2c.setText("" + hours % 10);
                tvMinute1c.setText("" + minute / 10);
                tvMinute2c.setText("" + minute % 10);
                tvSecond1c.setText("" + seconds / 10);
                tvSecond2c.setText("" + seconds % 10);

                // Re-posts itself every 1000 ms on the main looper so the digits change once per
                // second.
                handler.postDelayed(this, 1000);
            }
        }, 0);


    }


    /**
     * Logs the back tap; when popToHome is set, it opens the home fragment and consumes the event,
     * otherwise it defers to the default handling.
     */
    @Override
    public boolean onBackPressedSupport() {
        logEvent("_Back_Tap");

        if (AppConst.INSTANCE.isPopToHome()) {
            start(HomeFragmentManage.INSTANCE.getHomeFragment());
            return true;
        } else {
            return super.onBackPressedSupport();
        }
    }


    @Override
    public void OnCustomClick(View v, MotionEvent event) {


    }


    /**
     * Rejected taps don't move the stamp: taps at 5.0 s and 6.5 s leave it at 5.0, so a tap at 7.1
     * s passes.
     */
    @Override
    public boolean canTouch2() {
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
     * Queries the premium SKU as an in-app product and launches the flow with the first result;
     * the outcome comes back in onPurchasesUpdated. An empty or null result does nothing and shows
     * nothing. The callback may run after the view is gone, so launching waits on isSafe(). The
     * outer catch swallows any exception, such as one from a client that was never built.
     */
    private void purchaseRemoveAD() {
        try {
            List<String> skuList = new ArrayList<>();
            skuList.add(getString(R.string.sku_premium));
            SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
            builder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(builder.build(),
                    (billingResult, skuDetailsList) -> {
                        if (skuDetailsList != null && skuDetailsList.size() > 0) {
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetailsList.get(0))
                                    .build();
                            if (!isSafe()) return;
                            try {
                                billingClient.launchBillingFlow(requireActivity(), flowParams);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
        } catch (Exception e) {

        }
    }
    /**
     * Asks BillingIapService for both the premium and old SKUs. The error callback shows a
     * not-supported toast for FEATURE_NOT_SUPPORTED and a connection toast for any other code. The
     * listener puts each matching price into its TextView and the Hawk cache that onViewCreated
     * reads next time; other SKUs are ignored.
     */
    private void loadItemPrice() {
        ArrayList<String> key = new ArrayList<>();
        key.add(getString(R.string.sku_premium));
        key.add(getString(R.string.sku_premium_old));

        BillingIapService.getInstance().error(errorCode -> {
            if (!isSafe()) return;
            if (getContext() != null) {
                if (errorCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED)
                    Toast.makeText(getContext(), R.string.iap_not_support_device, Toast.LENGTH_SHORT).show();
                else {
                    Toast.makeText(getContext(), R.string.need_connect, Toast.LENGTH_SHORT).show();
                }
            }
        }).listener(new BillingIapService.IapListener() {
            @Override
            public void onListItemOnGooglePlay(int
                                                       resultCode,
                                               List<SkuDetails> skuDetailsList) {
                if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                    return;
                }
                for (SkuDetails sku : skuDetailsList) {
                    String skuId = sku.getSku();
                    String price = sku.getPrice();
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

            // Left empty because purchases here arrive through this fragment's own BillingClient
            // listener.
            @Override
            public void onPurchaseDone(int resultCode, List<Purchase> purchases) {
            }
        }).getListItemsOnStore(key);
    }


    /**
     * Relaunches the current activity with its own intent after finishing it, so the app comes
     * back in a fresh instance.
     */
    private void restart() {
        Intent intent = getActivity().getIntent();
        getActivity().finish();
        startActivity(intent);
    }
}
