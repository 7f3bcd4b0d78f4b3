/*
 * Checks that BillingIapService reports a failed connection through its error listener rather than
 * through its result listeners, under Robolectric with no billing store to reach. Each test
 * configures the object from getInstance fluently with init, error and one result listener, then
 * makes a single request. tearDown calls destroy after each test because both tests configure that
 * same shared object.
 */
package com.garvono.dev

import org.robolectric.RuntimeEnvironment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingIapServiceTest {
    @After
    fun tearDown() = BillingIapService.destroy()

    @Test
    fun withNoStoreTheOldPurchaseQueryEndsInTheErrorPathAndTheAppStaysUnpaid() {
        // Collects every error code, so the equality check below also proves the error arrives
        // exactly once.
        val errors = ArrayList<Int>()
        var queried: List<Purchase>? = null
        var queryCalled = false
        BillingIapService.getInstance().init(RuntimeEnvironment.getApplication())
            .error(object : BillingIapService.IapErrorListener {
                override fun onErrorCode(error: Int) { errors.add(error) }
            })
            .query(object : BillingIapService.IapQueryListener {
                override fun onQueryOldPurchase(purchases: List<Purchase>?) { queryCalled = true; queried = purchases }
            })
            .queryOldPurchaseHistory()
        // Exactly one BILLING_UNAVAILABLE arrives, and the query listener is never called, not
        // even with null.
        assertEquals(listOf(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE), errors)
        assertFalse(queryCalled)
        assertNull(queried)
        // The failed connection leaves the service not ready.
        assertFalse(BillingIapService.getInstance().isReady())
    }

    @Test
    fun theStoreListIsNotAskedForWhenTheServiceCannotConnect() {
        var listed = false
        // The start value differs from any real error code, so the final check shows the error
        // listener actually ran.
        var error = 0
        BillingIapService.getInstance().init(RuntimeEnvironment.getApplication())
            .error(object : BillingIapService.IapErrorListener {
                override fun onErrorCode(code: Int) { error = code }
            })
            .listener(object : BillingIapService.IapListener {
                override fun onPurchaseDone(responseCode: Int, purchases: List<Purchase>?) {}
                override fun onListItemOnGooglePlay(responseCode: Int, skuDetailsList: List<SkuDetails>?) { listed = true }
            })
            .getListItemsOnStore(arrayListOf("premium"))
        assertFalse(listed)
        assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, error)
    }
}
