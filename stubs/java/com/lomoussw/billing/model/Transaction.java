// Stand-in for the billing library (com.lomoussw.billing, not served): it answers unpaid.
package com.lomoussw.billing.model;

public class Transaction {

    /** Market purchase states, in the Market's order (PURCHASED is 0). */
    public enum PurchaseState {
        PURCHASED,
        CANCELLED,
        REFUNDED,
        EXPIRED
    }
}
