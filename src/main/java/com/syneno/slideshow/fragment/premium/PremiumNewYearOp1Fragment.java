/*
 * Shows a premium-upgrade offer screen with a countdown, store prices and a buy button, and runs
 * the Play Billing purchase of one premium SKU. onViewCreated wires it all up: it logs show
 * events, opens a BillingClient with this fragment as the purchase listener, binds the buttons,
 * shows cached prices and then asks the store for fresh ones, and starts a once-per-second
 * countdown to a target time read from preferences. A buy tap looks up the SKU details and
 * launches the billing flow. The result comes back to onPurchasesUpdated, which notifies
 * premiumInterface, acknowledges the purchases and, for a purchased premium SKU, restarts the host
 * activity. Two separate timestamps throttle the buy tap and the failure dialog, and onDestroy
 * ends the billing connection.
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

/**
 * Because it implements PurchasesUpdatedListener, the BillingClient built in getIap sends every
 * purchase result straight back to this fragment.
 */
public class PremiumNewYearOp1Fragment extends MySupportFragment implements OnCustomClickListener, PurchasesUpdatedListener {

    private View mView;
    /**
     * Assigned in onViewCreated, then overwritten by the loadItemPrice store callback once real
     * prices arrive.
     */
    TextView txtNewPrice, txtOldPrice;
    /**
     * Created in getIap; handlePurchase, purchaseRemoveAD and onDestroy all use it, so they depend
     * on getIap having run first.
     */
    private BillingClient billingClient;
    /**
     * Bound to the main looper so the countdown runnable can update views directly.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Must match the string built in countDown: date parts joined by '-', a space, then time parts
     * joined by ':'.
     */
    private String DATE_FORMAT2 = "yyyy-MM-dd HH:mm:ss";

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // Success needs an OK code and a non-null list. ITEM_ALREADY_OWNED is silently ignored,
        // and any other code is handled as a failure.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && list != null) {
            // All purchases are scanned first, so purchaseSuccess fires at most once even if
            // several entries match.
            boolean premiumPurchased = false;
            for (int i = 0; i < list.size(); i++) {
                if (isPremiumPurchased(list.get(i))) {
                    premiumPurchased = true;
                }
            }
            if (premiumPurchased) {
                logEvent("_Purchased");
                // purchaseSuccess runs only if an interface was supplied through a constructor or
                // setPremiumInterface; the draft-dialog flag is set just before it.
                if (premiumInterface != null) {
                    AppConst.INSTANCE.setShowDialogDraft(true);
                    premiumInterface.purchaseSuccess();
                }
            }
            // Every purchase in the list is acknowledged, whatever its SKU or state.
            for (int i = 0; i < list.size(); i++) {
                Purchase purchase = list.get(i);
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // canTouch3 lets at most one failure through every 4 seconds, so repeated failure
            // callbacks do not stack feedback dialogs or log events.
            if (!canTouch3()) {
                return;
            }
            Log.d("dsk6", "code: " + billingResult.getResponseCode());
            logEventFailed("_Failed", billingResult.getResponseCode());
            DialogFB dialogFB = new DialogFB();
            // getActivity can be null once the fragment is detached; any exception from showing
            // the dialog is swallowed.
            try {
                dialogFB.showDialogFeedBack(getActivity());
            } catch (Exception ex) {

            }

        }
    }

    /**
     * True only for the PURCHASED state with the premium SKU as the first SKU. An empty SKU list
     * or a getString call on a detached fragment throws, and that gives false.
     */
    private boolean isPremiumPurchased(Purchase purchase) {
        try {
            return purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    && getString(R.string.sku_premium).equals(purchase.getSkus().get(0));
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Sends the acknowledgement and then restarts at once for a purchased premium SKU, without
     * waiting for the acknowledgement result.
     */
    private void handlePurchase(Purchase purchase) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        // The acknowledgement result is ignored.
        AcknowledgePurchaseResponseListener listener = billingResult -> {

        };
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
        // Catches an empty SKU list and getString failing on a detached fragment, so the restart
        // is simply skipped.
        try {
            String purchaseItemName = purchase.getSkus().get(0);
            if (purchaseItemName.equals(getString(R.string.sku_premium)) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                restart();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Leaves eventName and eventParam empty, so the Not-now and Buy taps skip their vlogger calls.
     * premiumInterface stays null until setPremiumInterface is called.
     */
    public PremiumNewYearOp1Fragment() {

    }

    /**
     * An empty eventName turns off the per-button logging in the tap handlers.
     */
    private String eventName = "", eventParam = "";
    private boolean isFromEdit = false;
    /**
     * Filled from the package's versionName in onViewCreated; it stays empty if the lookup fails.
     */
    private String version = "";

    public PremiumNewYearOp1Fragment(String eventName, String eventParam) {
        this.eventName = eventName;
        this.eventParam = eventParam;
    }

    public PremiumNewYearOp1Fragment(String eventName, String eventParam, PremiumFragment.PremiumInterface premiumInterface) {
        this.eventName = eventName;
        this.eventParam = eventParam;
        this.premiumInterface = premiumInterface;
    }

    public void setPremiumInterface(PremiumFragment.PremiumInterface premiumInterface) {
        this.premiumInterface = premiumInterface;
    }

    private PremiumFragment.PremiumInterface premiumInterface;

    public PremiumNewYearOp1Fragment(boolean isFromEdit, PremiumFragment.PremiumInterface premiumInterface) {
        this.premiumInterface = premiumInterface;
        this.isFromEdit = isFromEdit;
    }

    /**
     * Prefixes the global event type, for example "_Show" becomes type + "_Show". Nothing is
     * logged while the type is empty.
     */
    private void logEvent(String event) {
        if (!AppConst.INSTANCE.getTypeEvent().isEmpty()) {
            vlogger(AppConst.INSTANCE.getTypeEvent() + event);
        }
    }

    /**
     * Built with pending purchases enabled. startConnection is asynchronous, and its setup
     * callback only reads the response code.
     */
    private void getIap() {
        try {

            billingClient = BillingClient.newBuilder(requireContext())
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
            billingClient.startConnection(new BillingClientStateListener() {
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
     * Maps a response code to a readable reason. Codes not listed, such as OK, leave the reason
     * empty. For example, USER_CANCELED with event type "IAP_Setting" logs "IAP_Setting_Failed"
     * with Fail_Check = "User_Canceled".
     */
    private void logEventFailed(String event, int error) {
        if (!AppConst.INSTANCE.getTypeEvent().isEmpty()) {
            String reason = "";
            switch (error) {
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                    reason = "Service_Timeout";
                    break;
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
            }
            vlogger(AppConst.INSTANCE.getTypeEvent() + event, "Fail_Check", reason);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the container only supplies layout params.
        mView = inflater.inflate(R.layout.fragment_premium_new_year_op1, container, false);
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the reference so the destroyed view hierarchy is not kept alive by the fragment.
        mView = null;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView imgBanner = view.findViewById(R.id.ivBannerIapNewYear);
        // Glide ties this load to the view's lifecycle.
        Glide.with(view)
                .load(R.drawable.banner_iap_new_year_op1_up)
                .into(imgBanner);
        // Logs only when an event type is set. The IAP_AfterAds and IAP_Setting types log "_Show"
        // and the screen view but not "_Tap".
        if (!AppConst.INSTANCE.getTypeEvent().equals("")) {
            {
                if (!AppConst.INSTANCE.getTypeEvent().equals("IAP_AfterAds") && !AppConst.INSTANCE.getTypeEvent().equals("IAP_Setting")) {
                    logEvent("_Tap");
                }

                logEvent("_Show");
                setCurrentScreen(AppConst.INSTANCE.getTypeEvent() + "_Screenview");
            }
        }
        // Runs before the buy handler is attached, so billingClient exists before any tap can
        // reach purchaseRemoveAD.
        getIap();
        ButterKnife.bind(this, view);
        TextView buy = view.findViewById(R.id.txt_buy_now);
        ImageView tvNotNow = view.findViewById(R.id.tvNotNow2);

        txtNewPrice = view.findViewById(R.id.txt_new_price);
        txtOldPrice = view.findViewById(R.id.txt_old_price);
        // Premium users see "Purchased"; the buy handler also returns early for them.
        if (AppConst.INSTANCE.isPREMIUM()) {
            buy.setText("Purchased");
        }
        // Logs Not-now, then goes through the normal back path, so onBackPressedSupport decides
        // between popping and going home.
        tvNotNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!eventName.isEmpty()) {
                    vlogger(eventName, eventParam, "IAP_Notnow");
                }
                getActivity().onBackPressed();
            }
        });
        // A missing package only prints the stack trace and leaves version empty.
        try {
            if (getContext() != null)
                if (getContext().getPackageManager() != null)
                    version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The tap is logged before the 2-second debounce, so even dropped taps are counted. The
        // offline toast only informs the user; purchaseRemoveAD is still called after it.
        PhotorTool.clickScaleView(buy, (view1, motionEvent) -> {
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
        // Shows the last cached prices, or the "1$" default, at once, until loadItemPrice replaces
        // them with store values.
        String price = Hawk.get("price1", "1$");
        String priceOld = Hawk.get("priceOld1", "1$");
        txtNewPrice.setText(price);
        txtOldPrice.setText(priceOld);
        loadItemPrice();

        // If the stored target time does not parse, the countdown never starts and the digits keep
        // their layout values.
        try {
            countDown();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the target time from the date and time parts in PrefUtils and ticks toward it. For
     * example, diff = 3,723,000 ms gives hour 1, minute 2 and second 3, shown as 0 1 : 0 2 : 0 3.
     * Hours are not wrapped at 24, so 30 hours shows as 3 and 0.
     */
    private void countDown() throws ParseException {

        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT2);
        String date = PrefUtils.getYear(getActivity()) + "-" + PrefUtils.getMonth(getActivity()) + "-" + PrefUtils.getDay(getActivity()) + " " + PrefUtils.getHour(getActivity()) + ":" + PrefUtils.getMinute(getActivity()) + ":" + PrefUtils.getSeconds(getActivity());
        Log.d("dat123", date);
        // Parsed in the device's default time zone, so the same stored parts mean different
        // instants on devices in different zones.
        Date eventDate = sdf.parse(date);
        RollingTextView tvHour1C, tvHour2C, tvMinute1C, tvMinute2C, tvSecond1C, tvSecond2C;
        // getView() is non-null here only because countDown is called from onViewCreated.
        tvHour1C = getView().findViewById(R.id.tvHour1c);
        tvHour2C = getView().findViewById(R.id.tvHour2c);

        tvMinute1C = getView().findViewById(R.id.tvMinute1c);
        tvMinute2C = getView().findViewById(R.id.tvMinute2c);

        tvSecond1C = getView().findViewById(R.id.tvSecond1c);
        tvSecond2C = getView().findViewById(R.id.tvSecond2c);
        // Refresh the remaining time digits every second
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // diff is recomputed from the wall clock on every tick, so a late handler callback
                // does not make the countdown drift.
                Date currentDate = new Date();
                long diff = eventDate.getTime() - currentDate.getTime();
                long hour = diff / (60 * 60 * 1000);
                long minute = (diff / (60 * 1000) % 60);
                long second = (diff / 1000) % 60;
                // Animation duration and spacing are set again on every tick, although they never
                // change.
                tvHour1C.setAnimationDuration(400);
                tvHour2C.setAnimationDuration(400);
                tvMinute1C.setAnimationDuration(400);
                tvMinute2C.setAnimationDuration(400);
                tvSecond1C.setAnimationDuration(400);
                tvSecond2C.setAnimationDuration(400);
                tvHour1C.setLetterSpacingExtra(10);
                tvHour2C.setLetterSpacingExtra(10);
                tvMinute1C.setLetterSpacingExtra(10);
                tvMinute2C.setLetterSpacingExtra(10);
                tvSecond1C.setLetterSpacingExtra(10);
                tvSecond2C.setLetterSpacingExtra(10);

                // Each unit uses two views, tens then ones. For example, minute 7 becomes "0" and
                // "7".
                tvHour1C.setText(hour / 10 + "");
                tvHour2C.setText(hour % 10 + "");
                tvMinute1C.setText(minute / 10 + "");
                tvMinute2C.setText(minute % 10 + "");
                tvSecond1C.setText(second / 10 + "");
                tvSecond2C.setText(second % 10 + "");

                // Reposting from inside run keeps the loop going at one-second steps; the first
                // post has zero delay, so the digits appear at once.
                handler.postDelayed(this, 1000);
            }
        }, 0);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // If getIap failed before assigning billingClient, the exception is caught here and
            // ignored.
            billingClient.endConnection();
        } catch (Exception ex) {

        }
    }

    @Override
    public boolean onBackPressedSupport() {
        logEvent("_Back_Tap");
        // With the pop-to-home flag set, back opens the home fragment instead of popping, and
        // returning true consumes the event.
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
     * Separate stamps keep the buy-tap debounce and the failure-dialog throttle from resetting
     * each other.
     */
    private long mLastClickTime = 0;
    private long mLastClickTime2 = 0;

    /**
     * elapsedRealtime is not affected by changes to the wall clock. A rejected call does not move
     * the stamp: a tap at 10,000 ms passes, one at 11,500 is rejected (1,500 < 2,000), and one at
     * 12,000 passes.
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
     * Same scheme as canTouch2, with a 4,000 ms window on its own stamp.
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
     * Looks up the premium SKU as an in-app product and launches the flow with the first result.
     * An empty or null list does nothing, and the outer catch swallows failures from getString or
     * a null client.
     */
    private void purchaseRemoveAD() {
        try {
            List<String> skuList = new ArrayList<>();
            skuList.add(getString(R.string.sku_premium));
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
                if (skuDetailsList != null && skuDetailsList.size() > 0) {
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetailsList.get(0))
                            .build();

                    // The lookup answers asynchronously, so the fragment may already have left the
                    // screen; isSafe guards requireActivity, which would otherwise throw.
                    if (isSafe()) {
                        try {
                            billingClient.launchBillingFlow(requireActivity(), billingFlowParams);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception ex) {

        }
    }

    /**
     * Asks the store for both the current and the old premium SKUs. Their prices fill the two
     * labels and are cached in Hawk under the same keys onViewCreated reads, so the next open
     * shows the last known prices.
     */
    private void loadItemPrice() {
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(getString(R.string.sku_premium));
        skuList.add(getString(R.string.sku_premium_old));
        // On error, FEATURE_NOT_SUPPORTED shows an unsupported-device toast and every other code
        // shows the connection toast.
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
        }).listener(new BillingIapService.IapListener() {
            @Override
            public void onListItemOnGooglePlay(int responseCode, List<SkuDetails> skuDetailsList) {
                if (skuDetailsList == null || skuDetailsList.isEmpty()) return;
                for (SkuDetails item : skuDetailsList) {
                    String sku = item.getSku();
                    String price = item.getPrice();
                    // Checked for each item because the answer arrives asynchronously and the
                    // fragment may be gone; skipped items also skip the Hawk cache update.
                    if (!isSafe()) {
                        continue;
                    }
                    if (sku.equals(getString(R.string.sku_premium))) {
                        txtNewPrice.setText(price);
                        Hawk.put("price1", price);
                    } else if (sku.equals(getString(R.string.sku_premium_old))) {
                        txtOldPrice.setText(price);
                        Hawk.put("priceOld1", price);
                    }
                }
            }

            @Override
            public void onPurchaseDone(int responseCode, List<Purchase> skuDetailsList) {

            }
        }).getListItemsOnStore(skuList);
    }

    /**
     * Relaunches the activity with its own intent, so it is rebuilt from scratch after the
     * purchase.
     */
    private void restart() {
        Intent intent = getActivity().getIntent();
        getActivity().finish();
        startActivity(intent);
    }

}
