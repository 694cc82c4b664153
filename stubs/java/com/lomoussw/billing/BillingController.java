// Stand-in for the billing library (com.lomoussw.billing, not served): it answers unpaid.
// Billing is reported unsupported and every purchase request answers RESULT_BILLING_UNAVAILABLE;
// only a test's own call to setPaidForTests(true) makes it report a purchase.
package com.lomoussw.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lomoussw.billing.helper.AbstractBillingObserver;
import com.lomoussw.billing.model.Transaction;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class BillingController {

    private static final Set<AbstractBillingObserver> sObservers = new LinkedHashSet<>();
    private static volatile boolean sPaidForTests = false;

    private BillingController() {
    }

    /** For tests only: true makes billing supported and every purchase succeed. */
    public static void setPaidForTests(boolean paid) {
        sPaidForTests = paid;
    }

    public static void registerObserver(AbstractBillingObserver observer) {
        synchronized (sObservers) {
            sObservers.add(observer);
        }
    }

    public static void unregisterObserver(AbstractBillingObserver observer) {
        synchronized (sObservers) {
            sObservers.remove(observer);
        }
    }

    /**
     * Answered at once, as for a status already known: the caller's own requests, answered through
     * the main looper, always come after it.
     */
    public static void checkBillingSupported(Context context) {
        for (AbstractBillingObserver observer : observers()) {
            observer.onBillingChecked(sPaidForTests);
        }
    }

    /** Nothing is ever restored; when paid, the (empty) restore completes. */
    public static void restoreTransactions(Context context) {
        if (!sPaidForTests) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                for (AbstractBillingObserver observer : observers()) {
                    observer.onTransactionsRestored();
                }
            }
        });
    }

    public static void requestPurchase(Context context, final String itemId, boolean confirm) {
        final boolean paid = sPaidForTests;
        post(new Runnable() {
            @Override
            public void run() {
                for (AbstractBillingObserver observer : observers()) {
                    observer.onRequestPurchaseResponse(itemId, paid ? BillingRequest.ResponseCode.RESULT_OK
                            : BillingRequest.ResponseCode.RESULT_BILLING_UNAVAILABLE);
                }
                if (paid) {
                    long purchaseTime = System.currentTimeMillis();
                    for (AbstractBillingObserver observer : observers()) {
                        observer.onPurchaseStateChanged(itemId, Transaction.PurchaseState.PURCHASED, purchaseTime);
                    }
                }
            }
        });
    }

    private static ArrayList<AbstractBillingObserver> observers() {
        synchronized (sObservers) {
            return new ArrayList<>(sObservers);
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
