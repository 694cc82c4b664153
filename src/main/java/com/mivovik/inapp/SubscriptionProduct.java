/*
 * Holds one subscription offer parsed from a server JSON object with productId, label, duration,
 * price and devise keys. It formats its price for display with a currency symbol chosen from the
 * stored language and country.
 */
package com.mivovik.inapp;

import android.content.Context;

import com.mivovik.utils.DebugUtils;
import com.mivovik.utils.PersistentDataUtils;

import java.util.Currency;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionProduct {

    private Context mContext;
    private String mProductId;
    private String mDescription;
    private int mDuration;
    private double mPrice;
    private Currency mCurrency;

    private final String LOG_NAME = getClass().getName();

    /**
     * Fields are read in order, and a missing key throws JSONException, which is only logged,
     * leaving that field and all later ones null or zero. An unknown currency code makes
     * Currency.getInstance throw IllegalArgumentException, which is not caught here.
     */
    public SubscriptionProduct(JSONObject jobj, Context context) {
        try {
            mContext = context;
            mProductId = jobj.getString("productId");
            mDescription = jobj.getString("label");
            mDuration = jobj.getInt("duration");
            mPrice = jobj.getDouble("price");
            mCurrency = Currency.getInstance(jobj.getString("devise"));
        } catch (JSONException j) {
            DebugUtils.log(LOG_NAME, "JSONException e :[" + j.getMessage() + "]");
        }
    }

    public String getProductId() {
        return mProductId;
    }

    public void setProductId(String productId) {
        mProductId = productId;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String newDescription) {
        mDescription = newDescription;
    }

    public double getPrice() {
        return mPrice;
    }

    /**
     * Formats the price with two decimals under the default locale, followed by the symbol for a
     * locale built from the lowercased language and uppercased country code. For example, 4.5 with
     * symbol $ gives 4.50$ in an English default locale.
     */
    public String getLocalizedPrice() {
        return String.format("%.2f%s", mPrice,
                mCurrency.getSymbol(new Locale(PersistentDataUtils.getPrefLanguage(mContext).toLowerCase(),
                        PersistentDataUtils.getCurrentCountryCode(mContext).toUpperCase())));
    }

    public void setPrice(double newPrice) {
        mPrice = newPrice;
    }
}
