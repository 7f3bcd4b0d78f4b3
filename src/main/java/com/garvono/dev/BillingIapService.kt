/*
 * Wraps the Play Billing library's BillingClient in one shared instance that callers set up
 * through chained setters (query, error, listener, debug, init) before making requests. Requests
 * that need a connection, the past-purchase query and the SKU detail lookup, store their work in
 * the runnable field and then call startServiceConnection. That method runs the work at once if
 * the client is ready, or opens a connection whose successful setup runs it. Results come back
 * through the three listener interfaces, and setup failures and disconnects go to
 * IapErrorListener. Purchases from launchBillingFlow arrive in onPurchasesUpdated, which
 * acknowledges each one before reporting it. init must come first: every call goes through
 * billingClient with a safe call, so before init each request silently does nothing.
 */
package com.garvono.dev

import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

class BillingIapService private constructor() : PurchasesUpdatedListener {
    private var billingClient: BillingClient? = null

    private var mQueryListener: IapQueryListener? = null
    fun query(queryListener: IapQueryListener?): BillingIapService {
        mQueryListener = queryListener
        return this
    }

    private var mErrorListener: IapErrorListener? = null
    fun error(errorListener: IapErrorListener?): BillingIapService {
        mErrorListener = errorListener
        return this
    }

    private var mListener: IapListener? = null
    fun listener(iapListener: IapListener?): BillingIapService {
        mListener = iapListener
        return this
    }

    private var mIsServiceConnected = false
    /**
     * Defaults to true and is read only inside the result callbacks of queryOldPurchaseHistory and
     * getListItemsOnStore.
     */
    private var mIsDebuggable = true

    fun debug(mIsDebuggable: Boolean): BillingIapService {
        this.mIsDebuggable = mIsDebuggable
        return this
    }

    fun isDebuggable(): Boolean {
        return mIsDebuggable
    }

    companion object {
        private var billingIapService: BillingIapService? = null

        @JvmStatic
        fun getInstance(): BillingIapService {
            if (billingIapService == null) {
                billingIapService = BillingIapService()
            }
            return billingIapService!!
        }

        @JvmStatic
        fun destroy() {
            billingIapService = null
        }
    }

    fun init(context: Context): BillingIapService {
        // Build the billing client
        // Register a listener for purchase and other updates
        billingClient = BillingClient.newBuilder(context).setListener(this)
            .enablePendingPurchases().build()
        return this
    }

    private fun startIapConnection() {
        billingClient?.startConnection(object : BillingClientStateListener {
            // On OK it marks the service connected and runs the pending request. Any other
            // response code goes unchanged to the error listener, and the pending request stays
            // stored until a later startServiceConnection.
            override fun onBillingSetupFinished(billingResponseCode: BillingResult) {
                val message = billingResponseCode.responseCode
                if (message == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true
                    if (runnable != null) {
                        runnable?.run()
                    }
                } else {
                    if (mErrorListener != null) {
                        mErrorListener?.onErrorCode(message)
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
                mIsServiceConnected = false
                if (mErrorListener != null) {
                    // A disconnect is reported as -1, and nothing here reconnects. The next
                    // request that goes through startServiceConnection finds the client not ready
                    // and opens a new connection.
                    mErrorListener?.onErrorCode(-1)
                }
            }
        })
    }

    fun isReady(): Boolean {
        // Returns false before init, because billingClient is still null.
        return if (billingClient != null && (billingClient?.isReady == true)) {
            true
        } else {
            false
        }
    }

    /**
     * Clears the singleton, so a later getInstance returns a new, uninitialised instance rather
     * than this one.
     */
    fun closeConnection() {
        billingClient?.endConnection()
        destroy()
    }

    /**
     * Only launches the flow. Its result arrives later in onPurchasesUpdated, not here, and a null
     * skuDetails does nothing.
     */
    fun purchaseItem(activity: AppCompatActivity, skuDetails: SkuDetails?) {
        if (skuDetails == null) return
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()
        billingClient?.launchBillingFlow(activity, billingFlowParams)
    }

    /**
     * Holds only the latest request. If queryOldPurchaseHistory and then getListItemsOnStore are
     * both called before setup finishes, only the SKU lookup runs once connected.
     */
    private var runnable: Runnable? = null
    private fun startServiceConnection() {
        if (isReady()) {
            runnable?.run()
        } else {
            startIapConnection()
        }
    }

    /**
     * Kiểm tra những item đã mua trên Google Play Store
     * */
    fun queryOldPurchaseHistory() {
        runnable = Runnable {
            // queryPurchases returns its result directly, so the query listener is called on the
            // thread that runs this runnable.
            val purchase =
                billingClient?.queryPurchases(BillingClient.SkuType.INAPP)

            // Treats OK and ITEM_ALREADY_OWNED as success. A null result or any other code sends
            // null to the listener, so it cannot tell a failure apart from the result having no
            // list.
            if (purchase != null && (purchase.responseCode == BillingClient.BillingResponseCode.OK || purchase.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)) {
                mQueryListener?.onQueryOldPurchase(purchase.purchasesList)
                if (isDebuggable()) {
                    for (item in purchase.purchasesList!!) {
                    }
                }
            } else {
                mQueryListener?.onQueryOldPurchase(null)
            }
        }
        startServiceConnection()
    }

    fun acknowledgePurchase(token: String, acknowledgePurchaseResponseListener: AcknowledgePurchaseResponseListener) {
        val acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build()
        billingClient?.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener)
    }

    /**
     * The overload used by onPurchasesUpdated. Its empty callback means the result of the
     * acknowledgement is never reported.
     */
    fun acknowledgePurchase(item: Purchase, token: String) {
        val acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build()
        billingClient?.acknowledgePurchase(acknowledgePurchaseParams) { }
    }

    // Lấy Details của một danh sách item truyền vào skuItems
    fun getListItemsOnStore(skuItems: ArrayList<String>?) {
        skuItems ?: return
        runnable = Runnable {
            val skuDetailsQuery = SkuDetailsParams.newBuilder()
            skuDetailsQuery.setSkusList(skuItems).setType(BillingClient.SkuType.INAPP)
            // Passes the response code and the possibly null detail list straight to
            // onListItemOnGooglePlay, on the library's callback.
            billingClient?.querySkuDetailsAsync(skuDetailsQuery.build()) { responoException, list ->
                mListener?.onListItemOnGooglePlay(responoException.responseCode, list)
                if (isDebuggable()) {
                    if (list != null) {
                        for (item in list) {
                            item.sku
                            item.price
                        }
                    }
                }
            }
        }
        startServiceConnection()
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchase: List<Purchase>?) {
        // Acknowledges every delivered purchase before the listener hears of it, whatever the
        // response code. A null list skips acknowledging but still reports the code with null.
        purchase?.forEach { item ->
            acknowledgePurchase(item, item.purchaseToken)
        }
        mListener?.onPurchaseDone(billingResult.responseCode, purchase)
    }

    interface IapErrorListener {
        fun onErrorCode(error: Int)
    }

    @JvmSuppressWildcards
    interface IapListener {
        fun onPurchaseDone(responseCode: Int, purchases: List<Purchase>?)
        fun onListItemOnGooglePlay(responseCode: Int, skuDetailsList: List<SkuDetails>?)
    }

    interface IapQueryListener {
        fun onQueryOldPurchase(purchases: List<Purchase>?)
    }

    /**
     * Consuming the token lets a one-time item be bought again, and the outcome goes only to the
     * given listener.
     */
    fun consumeItem(purchaseToken: String, listener: ConsumeResponseListener) {
        val consumeParams =
            ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
        billingClient?.consumeAsync(consumeParams, listener)
    }
}
