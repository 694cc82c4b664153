// Stand-in for the billing library (com.lomoussw.billing, not served): it answers unpaid.
package com.lomoussw.billing.helper;

import android.app.Activity;

import com.lomoussw.billing.BillingRequest;
import com.lomoussw.billing.model.Transaction;

/**
 * Receives the billing answers, on the main thread, while registered with BillingController.
 * The activity is taken for the library's signature; the stand-in never opens a purchase screen.
 */
public abstract class AbstractBillingObserver {

    private boolean mTransactionsRestored = false;

    public AbstractBillingObserver(Activity activity) {
    }

    public abstract void onBillingChecked(boolean supported);

    public abstract void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state, long purchaseTime);

    public abstract void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response);

    public boolean isTransactionsRestored() {
        return mTransactionsRestored;
    }

    public void onTransactionsRestored() {
        mTransactionsRestored = true;
    }
}
