// Stand-in for the billing library (com.lomoussw.billing, not served): it answers unpaid.
package com.lomoussw.billing;

public class BillingRequest {

    /** Answer codes of the Market billing service. */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR
    }
}
