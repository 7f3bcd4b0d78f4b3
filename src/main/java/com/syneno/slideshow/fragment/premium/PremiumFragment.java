/*
 * Runs a premium-purchase screen: it shows a banner slider and prices, and a buy button that looks
 * up the premium SKU and launches the Play Billing purchase flow. getIap in onViewCreated builds
 * and connects the BillingClient that purchaseRemoveAD and handlePurchase later use, and onDestroy
 * ends that connection. Billing results come back to onPurchasesUpdated, which logs the outcome,
 * notifies the optional PremiumInterface, acknowledges each purchase and restarts the activity
 * once the premium SKU is purchased. Prices are cached in Hawk under "price1" and "priceOld1", so
 * each opening first shows the last known prices and then replaces them when the store query
 * answers.
 */
package com.syneno.slideshow.fragment.premium;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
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
import com.syneno.slideshow.adapter.SliderIAPAdapter;
import com.syneno.slideshow.common.AppConst;
import com.syneno.slideshow.fragment.MySupportFragment;
import com.syneno.slideshow.fragment.home.HomeFragmentManage;
import com.syneno.slideshow.java.PhotorTool;
import com.syneno.slideshow.java.util.OnCustomClickListener;
import com.syneno.slideshow.utils.DialogFB;
import com.smarteist.autoimageslider.SliderView;

import java.util.ArrayList;
import java.util.List;

public class PremiumFragment extends MySupportFragment implements OnCustomClickListener, PurchasesUpdatedListener {

    /**
     * Holds the inflated layout; onDestroyView clears it together with slide.
     */
    private View mView;
    private SliderView slide;

    /**
     * When eventName is non-empty, the Not now and Buy now taps are logged with these two values
     * plus a fixed action label; the defaults are empty, so constructors that don't take them skip
     * that logging.
     */
    private String eventName = "", eventParam = "";
    private boolean isFromEdit = false;
    /**
     * Filled from the package's versionName in onViewCreated; it stays empty if that lookup fails.
     */
    private String version = "";

    /**
     * Called when a purchase completes; it may be null, and then neither the callback nor
     * setShowDialogDraft(true) happens.
     */
    private PremiumInterface premiumInterface;

    /**
     * Leaves eventName empty and no callback set; setPremiumInterface can attach one later.
     */
    public PremiumFragment() {
    }


    public PremiumFragment(String eventName, String eventParam) {
        this.eventName = eventName;
        this.eventParam = eventParam;
    }

    public PremiumFragment(String eventName, String eventParam, PremiumInterface premiumInterface) {
        this.eventName = eventName;
        this.eventParam = eventParam;
        this.premiumInterface = premiumInterface;
    }

    public PremiumFragment(boolean isFromEdit, PremiumInterface premiumInterface) {
        this.premiumInterface = premiumInterface;
        this.isFromEdit = isFromEdit;
    }

    public void setPremiumInterface(PremiumInterface premiumInterface) {
        this.premiumInterface = premiumInterface;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_premium, container, false);
        return mView;
    }

    /**
     * Appends the action to the current type event, e.g. "IAP_Setting" with "_Show" logs
     * "IAP_Setting_Show"; nothing is logged while the type event is empty.
     */
    private void logEvent(String action) {
        if (!AppConst.INSTANCE.getTypeEvent().isEmpty()) {
           vlogger(AppConst.INSTANCE.getTypeEvent() + action);
        }
    }

    /**
     * Maps a billing response code to a readable label and sends it as the "Fail_Check" value; a
     * code not listed, such as OK, leaves the label empty.
     */
    private void logEventFailed(String action, int code) {
        if (!AppConst.INSTANCE.getTypeEvent().isEmpty()) {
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

            vlogger(AppConst.INSTANCE.getTypeEvent() + action, "Fail_Check", message);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every non-empty type event logs "_Show" and a screen view, but "_Tap" is skipped for the
        // two listed types.
        if (!AppConst.INSTANCE.getTypeEvent().equals("")) {
            if (!AppConst.INSTANCE.getTypeEvent().equals("IAP_AfterAds") && !AppConst.INSTANCE.getTypeEvent().equals("IAP_Setting")) {
                logEvent("_Tap");
            }
            logEvent("_Show");
            setCurrentScreen(AppConst.INSTANCE.getTypeEvent() + "_Screenview");
        }
        // Starts the billing connection before any button can be pressed so billingClient exists
        // by then; the connection completes asynchronously, so it may still be setting up at the
        // first tap.
        getIap();
        ButterKnife.bind(this, view);
        slide = view.findViewById(R.id.img_banner_2);
        TextView txtNotNow = view.findViewById(R.id.txt_not_now);
        TextView txtBuyNow = view.findViewById(R.id.txt_buy_now);
        ImageView image = view.findViewById(R.id.img);
        Glide.with(this)
                .load(R.drawable.bg_bottom_iap)
                .into(image);
       txtNewPrice = view.findViewById(R.id.txt_new_price);
        txtOldPrice = view.findViewById(R.id.txt_old_price);

        // An already-premium user sees "Purchased", and the buy handler below returns before
        // starting a purchase.
        if (AppConst.INSTANCE.isPREMIUM()) {
            txtBuyNow.setText("Purchased");
        }
        slide.setSliderAdapter(new SliderIAPAdapter(getContext().getApplicationContext()));
        // Logs the Not now tap, then hands over to the activity's back handling, which can reach
        // onBackPressedSupport.
        txtNotNow.setOnClickListener(v -> {
            if (!eventName.isEmpty()) {
                vlogger(eventName, eventParam, "IAP_Notnow");
            }

                getActivity().onBackPressed();
        });

        // On NameNotFoundException the trace is printed and version keeps its empty value.
        try {
            if (getContext() != null && getContext().getPackageManager() != null) {
                version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // "_Buy_Tap" is logged before the debounce, so taps within two seconds are still logged
        // but only the first accepted one reaches purchaseRemoveAD.
        PhotorTool.clickScaleView(txtBuyNow, (v, event) -> {

            logEvent("_Buy_Tap");
            if (!eventName.isEmpty()) {
                vlogger(eventName, eventParam, "IAP_Buynow ");
            }
            if (canTouch2()) {
                if (AppConst.INSTANCE.isPREMIUM())
                    return;
                // The toast only warns; purchaseRemoveAD is still called without a connection.
                if(!PhotorTool.haveNetworkConnection(getContext())){
                    Toast.makeText(getContext(), R.string.need_connect, Toast.LENGTH_SHORT).show();
                }
                purchaseRemoveAD();
            }
        });

        // Shows the cached prices at once, or "1$" if nothing was ever cached; loadItemPrice
        // overwrites them when the store responds.
        String price = Hawk.get("price1", "1$");
        String priceOld = Hawk.get("priceOld1", "1$");
        txtNewPrice.setText(price);
        txtOldPrice.setText(priceOld);
        loadItemPrice();
    }

    @Override
    public boolean onBackPressedSupport() {
        // Logs the back tap; when popToHome is set it opens the home fragment and consumes the
        // event, otherwise default back handling runs.
        logEvent("_Back_Tap");
        if (AppConst.INSTANCE.isPopToHome()) {
            start(HomeFragmentManage.INSTANCE.getHomeFragment());
            return true;
        }
        return super.onBackPressedSupport();
    }

    /**
     * Separate timestamps keep the 2-second and 4-second debounces from resetting each other.
     */
    private long mLastClickTime = 0;
    private long mLastClickTime2 = 0;

    /**
     * The timestamp moves only on success, so windows count from the last accepted tap: with
     * mLastClickTime 0, a call at 10000 ms passes and stores 10000, a call at 11500 (difference
     * 1500) fails, and a call at 12100 (difference 2100) passes.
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

    @Override
    public void OnCustomClick(View area, MotionEvent event) {
    }

    private BillingClient billingClient;

    /**
     * Registers this fragment as the PurchasesUpdatedListener and enables pending purchases; the
     * setup callbacks ignore the result and do not reconnect, and any exception, such as
     * requireContext failing on a detached fragment, is only printed.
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
     * Exceptions from endConnection are swallowed, including the case where billingClient was
     * never built.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        try {
            billingClient.endConnection();
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mView = null;
        slide = null;
    }


    /**
     * Queries the premium SKU as an in-app product and launches the flow with the first returned
     * detail; a null or empty list does nothing, the launch is skipped unless isSafe(), and errors
     * are logged.
     */
    private void purchaseRemoveAD() {
        try {
            List<String> skuList = new ArrayList<>();
            skuList.add(getString(R.string.sku_premium));

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

            billingClient.querySkuDetailsAsync(params.build(), (result, skuDetailsList) -> {
                if (skuDetailsList != null && skuDetailsList.size() > 0) {
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetailsList.get(0))
                            .build();

                    if (isSafe()) {
                        try {
                            billingClient.launchBillingFlow(
                                    requireActivity(), flowParams);
                        }   catch (Exception e){
                            Log.e("TAG", "purchaseRemoveAD:"+e.getMessage());
                        }
                    }

                }
            });
        } catch (Exception e) {
            Log.e("TAG", "purchaseRemoveAD2:"+e.getMessage());

        }
    }

    /**
     * Callback used by onPurchasesUpdated to report a completed purchase to the screen that opened
     * this fragment.
     */
    public interface PremiumInterface {
        void purchaseSuccess();
    }

    /**
     * An OK result with a list notifies when any purchase is PURCHASED and then acknowledges every
     * purchase, pending ones included. Any other code except ITEM_ALREADY_OWNED, including OK with
     * a null list (empty label), logs a failure and shows the feedback dialog, at most once per
     * four seconds; ITEM_ALREADY_OWNED produces nothing.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {
            if (hasCompletedPurchase(list)) {
                logEvent("_Purchased");
                if (premiumInterface != null) {
                    AppConst.INSTANCE.setShowDialogDraft(true);
                    premiumInterface.purchaseSuccess();
                }
            }

            for (int i = 0; i < list.size(); i++) {
                handlePurchase(list.get(i));
            }
        } else if (responseCode != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            if (!canTouch3()) return;
            Log.d("dsk6", "code: "+responseCode);
            logEventFailed("_Failed", responseCode);
            DialogFB dialogFb = new DialogFB();
            dialogFb.showDialogFeedBack(getActivity());
        }
    }

    /**
     * Returns true at the first non-null purchase in PURCHASED state; an empty list or one with
     * only pending purchases gives false.
     */
    private boolean hasCompletedPurchase(List<Purchase> list) {
        for (Purchase purchase : list) {
            if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acknowledges the purchase by its token and ignores the result. If the first SKU is the
     * premium SKU and the purchase is PURCHASED, the activity restarts; exceptions such as an
     * empty SKU list are printed.
     */
    private void handlePurchase(Purchase purchase) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
        });

        try {
            if (purchase.getSkus().get(0).equals(getString(R.string.sku_premium)) && purchase.getPurchaseState() ==
                    Purchase.PurchaseState.PURCHASED) {
                restart();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Assigned in onViewCreated and written by loadItemPrice's store callback.
     */
    TextView txtNewPrice, txtOldPrice;
    /**
     * Requests both premium SKUs from BillingIapService; the error callback shows a not-supported
     * toast for FEATURE_NOT_SUPPORTED and a connection toast for any other code.
     */
    private void loadItemPrice() {
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(getString(R.string.sku_premium));
        skuList.add(getString(R.string.sku_premium_old));
        BillingIapService.getInstance().error(i -> {
            if (!isSafe())
                return;
            if (getContext() != null) {
                if (i == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                    Toast.makeText(getContext(), R.string.iap_not_support_device, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), R.string.need_connect, Toast.LENGTH_SHORT).show();

                }
            }
        }).listener(new BillingIapService.IapListener() {
            @Override
            public void onListItemOnGooglePlay(int i, List<SkuDetails> list) {
                // Each returned SKU updates its matching view and cached price; other SKUs are
                // ignored, and a null or empty list leaves the cached values shown.
                if (list != null && list.isEmpty() == false) {
                    for (SkuDetails entry : list) {
                        String sku = entry.getSku();
                        String price = entry.getPrice();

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

            @Override
            public void onPurchaseDone(int i, List<Purchase> list) {

            }
        }).getListItemsOnStore(skuList);
    }

    /**
     * Finishes the host activity and starts it again with its own intent, so the whole UI is
     * rebuilt after a premium purchase.
     */
    private void restart() {
        Intent intent = getActivity().getIntent();
        getActivity().finish();
        startActivity(intent);
    }
}
