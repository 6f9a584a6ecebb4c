/*
 * Billing listener that ignores every purchase update. PremiumSubscriptionActivity passes INSTANCE
 * to the BillingClient builder, and purchases are started through PaymentActivity.
 */
package kr.pelvara.common.setting.premium;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

final class NoOpPurchaseListener implements PurchasesUpdatedListener {
    @Override
    public final void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Only the result is checked; the purchases list may be null and is never read.
        Intrinsics.checkParameterIsNotNull(billingResult, "<anonymous parameter 0>");
    }

    public static final NoOpPurchaseListener INSTANCE;

    static {
        INSTANCE = new NoOpPurchaseListener();
    }
}
