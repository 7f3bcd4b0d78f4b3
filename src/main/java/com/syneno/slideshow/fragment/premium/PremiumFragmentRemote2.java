/*
 * Shows a premium upgrade screen with cached and then store-fetched prices, a live countdown to a
 * stored date, and a buy button for one in-app product. onViewCreated drives setup: it logs show
 * events, builds and connects the BillingClient, wires the buttons, loads prices and starts the
 * countdown. A buy tap queries the product details and launches the billing flow. Results come
 * back to onPurchasesUpdated, which notifies premiumInterface, acknowledges and checks each
 * purchase, and may restart the activity. Failed results log a labelled error event and show a
 * feedback dialog, throttled by its own timer.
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

public class PremiumFragmentRemote2 extends MySupportFragment implements OnCustomClickListener, PurchasesUpdatedListener {
    /**
     * Built in getIap, which onViewCreated calls; it stays null until then, so purchaseRemoveAD
     * and onDestroy depend on the view having been created first.
     */
    private BillingClient billingClient;
    private View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_premium3, container, false);
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the inflated view reference so the fragment does not hold the view hierarchy after
        // it is torn down.
        mView = null;
    }

    @Override
    public void OnCustomClick(View view, MotionEvent event) {
    }

    /**
     * When these stay empty, as with the no-argument constructor, the IAP_Notnow and IAP_Buynow
     * events are skipped, because each call site checks eventName.isEmpty().
     */
    private String eventName = "";
    private String eventParam = "";
    /**
     * Bound to the main looper so the countdown runnable can update views directly.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private String DATE_FORMAT2 = "yyyy-MM-dd HH:mm:ss";

    public PremiumFragmentRemote2() {
    }

    public PremiumFragmentRemote2(String eventName, String eventParam) {
        this.eventName = eventName;
        this.eventParam = eventParam;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // Success path: it needs both an OK code and a non-null list; an OK result with a null
        // list falls to the failure branch below.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            logEvent("_Purchased");
            boolean purchased = false;
            // It stops at the first purchase in PURCHASED state; pending purchases alone do not
            // trigger the success callback.
            for (Purchase purchase : list) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    purchased = true;
                    break;
                }
            }
            // The success callback fires at most once per update, even when the list holds several
            // completed purchases.
            if (purchased && premiumInterface != null) {
                AppConst.INSTANCE.setShowDialogDraft(true);
                premiumInterface.purchaseSuccess();
            }
            // Every purchase is passed on, including pending ones, and handlePurchase filters them
            // itself.
            for (int i = 0; i < list.size(); i++) {
                Purchase purchase = list.get(i);
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // A 4-second throttle, separate from the buy button's, keeps repeated failure
            // callbacks from stacking feedback dialogs.
            if (!canTouch3()) return;
            Log.d("dsk6", "code: " + billingResult.getResponseCode());
            logEventFailed("_Failed", billingResult.getResponseCode());
            DialogFB dialogFB = new DialogFB();
            // getActivity() may be null once the fragment is detached, so the dialog call is
            // guarded.
            try {
                dialogFB.showDialogFeedBack(getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private PremiumFragment.PremiumInterface premiumInterface;

    public PremiumFragmentRemote2(boolean fromEdit, PremiumFragment.PremiumInterface premiumInterface) {
        this.premiumInterface = premiumInterface;
        this.isFromEdit = fromEdit;
    }

    public PremiumFragmentRemote2(String eventName, String eventParam, PremiumFragment.PremiumInterface premiumInterface) {
        this.eventName = eventName;
        this.eventParam = eventParam;
        this.premiumInterface = premiumInterface;
    }

    public void setPremiumInterface(PremiumFragment.PremiumInterface premiumInterface) {
        this.premiumInterface = premiumInterface;
    }

    /**
     * Builds the event name by appending the action to the current typeEvent prefix, for example
     * prefix plus "_Show"; nothing is logged when the prefix is empty.
     */
    private void logEvent(String action) {
        if (!AppConst.INSTANCE.getTypeEvent().isEmpty())
            vlogger(AppConst.INSTANCE.getTypeEvent() + action);
    }

    private void getIap() {
        try {
            PurchasesUpdatedListener purchasesUpdatedListener = this;
            // This fragment is the purchase listener, so every billing flow started with this
            // client reports back to onPurchasesUpdated.
            billingClient = BillingClient
                    .newBuilder(requireContext())
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build();
            // The setup and disconnect callbacks do nothing, so a failed or dropped connection is
            // not retried here.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guarded because billingClient is null if getIap threw or the view was never created.
        try {
            billingClient.endConnection();
        } catch (Exception ignored) {
        }
    }

    private void logEventFailed(String action, int errorCode) {
        if (!AppConst.INSTANCE.getTypeEvent().isEmpty()) {
            String err = "";
            // Turns the billing response code into a readable label; codes not listed here leave
            // the label empty.
            switch (errorCode) {
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                    err = "Service_Timeout";
                    break;
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    err = "Feature_Not_Supported";
                    break;
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    err = "Service_Disconnected";
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    err = "User_Canceled";
                    break;
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    err = "Service_Unavailable";
                    break;
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    err = "Billing_Unavailable";
                    break;
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    err = "Item_Unavailable";
                    break;
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    err = "Developer_Error";
                    break;
                case BillingClient.BillingResponseCode.ERROR:
                    err = "Error";
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    err = "Item_Already_Owned";
                    break;
                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                    err = "Item_Not_Owned";
                    break;
                default:
                    break;
            }
            // Logs one event under the prefixed action, carrying the label as the Fail_Check
            // parameter.
            vlogger(AppConst.INSTANCE.getTypeEvent() + action, "Fail_Check", err);
        }
    }

    private boolean isFromEdit = false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The "_Tap" event is skipped for the IAP_AfterAds and IAP_Setting entry points; "_Show"
        // and the screen view are logged for every non-empty prefix.
        if (!AppConst.INSTANCE.getTypeEvent().equals("")) {
            if (!AppConst.INSTANCE.getTypeEvent().equals("IAP_AfterAds") && !AppConst.INSTANCE.getTypeEvent().equals("IAP_Setting")) {
                logEvent("_Tap");
            }
            logEvent("_Show");
            setCurrentScreen((AppConst.INSTANCE.getTypeEvent() + "_Screenview"));
        }
        // The billing client must exist before the buy button can be tapped, so it is built before
        // the listeners are wired.
        getIap();
        ButterKnife.bind(this, view);
        TextView tvNotNow = view.findViewById(R.id.txt_not_now);
        TextView txtBuy = view.findViewById(R.id.txt_buy_now);
        TextView tvNotNow2 = view.findViewById(R.id.tvNotNow2);
        txtNewPrice = view.findViewById(R.id.txt_new_price);
        txtOldPrice = view.findViewById(R.id.txt_old_price);
        TextView tvNotNow3 = view.findViewById(R.id.tvNotNow3);
        tvNotNow3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!eventName.isEmpty()) vlogger(eventName, eventParam, ("IAP_Notnow"));
                getActivity().onBackPressed();
            }
        });
        // Only the label changes here; the buy handler checks premium status again on each tap.
        if (AppConst.INSTANCE.isPREMIUM()) {
            txtBuy.setText("Purchased");
        }
        tvNotNow.setOnClickListener(v -> {
            if (!eventName.isEmpty()) vlogger(eventName, eventParam, ("IAP_Notnow"));
            getActivity().onBackPressed();
        });
        try {
            // versionName is read into a field in case the package lookup fails; on failure it
            // keeps its empty default.
            if (getContext() != null && getContext().getPackageManager() != null) {
                version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The buy event is logged on every tap, before the 2-second throttle, so throttled taps
        // are still counted.
        PhotorTool.clickScaleView(txtBuy, (view1, event) -> {
            logEvent("_Buy_Tap");
            if (!eventName.isEmpty()) vlogger(eventName, eventParam, ("IAP_Buynow "));
            if (!canTouch2()) return;
            if (AppConst.INSTANCE.isPREMIUM()) return;
            // The toast does not stop the tap; purchaseRemoveAD still runs without a connection.
            if (!PhotorTool.haveNetworkConnection(getContext())) {
                Toast.makeText(getContext(), R.string.need_connect, Toast.LENGTH_SHORT).show();
            }
            purchaseRemoveAD();
        });
        // Cached prices from the last store query, or the "1$" default, are shown at once, and
        // loadItemPrice overwrites them when the store answers.
        String price = Hawk.get("price1", "1$");
        String old = Hawk.get("priceOld1", "1$");
        txtNewPrice.setText(price);
        txtOldPrice.setText(old);
        loadItemPrice();
        try {
            // A malformed stored date throws ParseException before any timer is posted, so the
            // countdown digits keep their layout values.
            countDown();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void countDown() throws ParseException {
        // The date parts are joined without zero padding; SimpleDateFormat parsing accepts
        // single-digit fields, so the pattern still matches.
        Date eventDate = new SimpleDateFormat(DATE_FORMAT2).parse(PrefUtils.getYear(getActivity()) + "-" + PrefUtils.getMonth(getActivity()) + "-" + PrefUtils.getDay(getActivity()) + " " +
                PrefUtils.getHour(getActivity()) + ":" + PrefUtils.getMinute(getActivity()) + ":" + PrefUtils.getSeconds(getActivity()));
        RollingTextView tvHour1c = getView().findViewById(R.id.tvHour1b);
        RollingTextView tvHour2c = getView().findViewById(R.id.tvHour2b);
        RollingTextView tvMinute1c = getView().findViewById(R.id.tvMinute1b);
        RollingTextView tvMinute2c = getView().findViewById(R.id.tvMinute2b);
        RollingTextView tvSecond1c = getView().findViewById(R.id.tvSecond1b);
        RollingTextView tvSecond2c = getView().findViewById(R.id.tvSecond2b);
        handler.postDelayed(new Runnable() {
            public void run() {
                Date currentDate = new Date();
                // Example: diff = 3,723,000 ms gives hours 1, minutes 62 % 60 = 2 and seconds 3723
                // % 60 = 3, which shows as 0 1 : 0 2 : 0 3.
                long diff = eventDate.getTime() - currentDate.getTime();
                long hours = diff / (60 * 60 * 1000);
                long minutes = diff / (60 * 1000) % 60;
                long seconds = diff / 1000 % 60;

                tvHour1c.setAnimationDuration(400L);
                tvHour2c.setAnimationDuration(400L);
                tvMinute1c.setAnimationDuration(400L);
                tvMinute2c.setAnimationDuration(400L);
                tvSecond1c.setAnimationDuration(400L);
                tvSecond2c.setAnimationDuration(400L);

                tvHour1c.setLetterSpacingExtra(10);
                tvHour2c.setLetterSpacingExtra(10);
                tvMinute1c.setLetterSpacingExtra(10);
                tvMinute2c.setLetterSpacingExtra(10);
                tvSecond1c.setLetterSpacingExtra(10);
                tvSecond2c.setLetterSpacingExtra(10);
                // Each value is split into a tens digit and a ones digit, one per rolling view.
                tvHour1c.setText(hours / 10 + "");
                tvHour2c.setText(hours % 10 + "");
                tvMinute1c.setText(minutes / 10 + "");
                tvMinute2c.setText(minutes % 10 + "");
                tvSecond1c.setText(seconds / 10 + "");
                tvSecond2c.setText(seconds % 10 + "");
                // Re-posts itself, so the digits refresh once a second after the first run at zero
                // delay.
                handler.postDelayed(this, 1000);
            }
        }, 0);
    }

    TextView txtNewPrice;
    TextView txtOldPrice;

    @Override
    public boolean onBackPressedSupport() {
        logEvent("_Back_Tap");
        // When popToHome is set, back opens the home fragment and consumes the press instead of
        // the default pop.
        if (AppConst.INSTANCE.isPopToHome()) {
            start(HomeFragmentManage.INSTANCE.getHomeFragment());
            return true;
        } else {
            return super.onBackPressedSupport();
        }
    }

    private long mLastClickTime = 0;
    private long mLastClickTime2 = 0;

    @Override
    public boolean canTouch2() {
        // Example: a tap at 10,000 ms is accepted, and one at 11,500 ms is rejected. The timestamp
        // is not updated on rejection, so the next tap is accepted from 12,000 ms.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
            return false;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    @Override
    public boolean canTouch3() {
        // Same scheme as canTouch2 with a 4,000 ms window and its own timestamp.
        if (SystemClock.elapsedRealtime() - mLastClickTime2 < 4000) {
            return false;
        }
        mLastClickTime2 = SystemClock.elapsedRealtime();
        return true;
    }

    private void purchaseRemoveAD() {
        try {
            List<String> skuList = new ArrayList<>();
            // Only the premium SKU is queried, as an INAPP (one-time) product.
            skuList.add(getString(R.string.sku_premium));
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
                // If the query returns nothing, the tap silently does nothing; otherwise the first
                // match is purchased.
                if (skuDetailsList != null && skuDetailsList.size() > 0) {
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetailsList.get(0))
                            .build();
                    // The query answers asynchronously, so isSafe() is checked before launching
                    // the flow in case the fragment has gone away.
                    if (isSafe()) {
                        try {
                            billingClient.launchBillingFlow(requireActivity(), billingFlowParams);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    private void loadItemPrice() {
        ArrayList<String> list = new ArrayList<>();
        list.add(getString(R.string.sku_premium));
        list.add(getString(R.string.sku_premium_old));
        // An error code of -2 shows the device-not-supported message, and any other code shows the
        // connection message.
        BillingIapService.getInstance().error(erro -> {
            if (!isSafe()) return;
            if (getContext() != null) {
                if (erro == -2) {
                    Toast.makeText(getContext(), R.string.iap_not_support_device, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), R.string.need_connect, Toast.LENGTH_SHORT).show();
                }
            }
        }).listener(new BillingIapService.IapListener() {
            @Override
            public void onListItemOnGooglePlay(int responseCode, List<SkuDetails> skuDetails) {
                if (skuDetails != null && !skuDetails.isEmpty()) {
                    for (SkuDetails details : skuDetails) {
                        String sku = details.getSku();
                        String price = details.getPrice();
                        // The fragment may have been detached before the store answered, so
                        // getString and the text views are touched only while isSafe() holds.
                        if (!isSafe()) continue;
                        // Each SKU updates its own price view and its own cache key, which the
                        // next screen opening reads in onViewCreated.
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

            @Override
            public void onPurchaseDone(int status, List<Purchase> list) {
            }
        }).getListItemsOnStore(list);
    }

    private void handlePurchase(Purchase purchase) {
        // Pending and other non-purchased states are ignored until a later update reports them as
        // purchased.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return;
        // Play Billing requires completed purchases to be acknowledged; the result callback is
        // empty, so a failed acknowledgement is not retried here.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
            });
        }
        try {
            // Only the first SKU of the purchase is compared; an empty SKU list throws and is
            // caught below.
            if (purchase.getSkus().get(0).equals(getString(R.string.sku_premium))) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    restart();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String version  = "";
    private void restart() {
        // Restarts by finishing the activity and relaunching it with its own intent.
        Intent i = getActivity().getIntent();
        getActivity().finish();
        startActivity(i);
    }
}
