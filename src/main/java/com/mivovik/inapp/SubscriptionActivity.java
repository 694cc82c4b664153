/*
 * Drives a subscription purchase screen that moves through loading, product list, in-progress,
 * success and error layouts, calling setContentView again for each one. onCreate registers a
 * billing observer and checks billing support. If billing is supported, past transactions are
 * restored and the product list is fetched from ServerConnection, whose callbacks build
 * SubscriptionProduct entries for the list adapter. startTransactionRequest starts a purchase, and
 * a PURCHASED state change is turned into a Base64 receipt that is stored and sent to the server,
 * whose reply shows the success or error screen. mStep is shared by these screens and decides how
 * the back key behaves.
 */
package com.mivovik.inapp;

import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.activities.adapters.SubscriptionProductsAdapter;
import com.mivovik.communication.ServerConnection;
import com.mivovik.communication.listeners.BillingRequestListener;
import com.mivovik.communication.listeners.ProductsRequestListener;
import com.mivovik.crypto.Base64;
import com.mivovik.utils.DebugUtils;
import com.mivovik.utils.PersistentDataUtils;
import com.lomoussw.billing.BillingController;
import com.lomoussw.billing.BillingRequest;
import com.lomoussw.billing.helper.AbstractBillingObserver;
import com.lomoussw.billing.model.Transaction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import roboguice.activity.RoboActivity;

@SuppressWarnings("deprecation")
public class SubscriptionActivity extends RoboActivity implements ProductsRequestListener, BillingRequestListener {

    /**
     * Values for the state argument of setLoadingViews; TRANSACTION also marks a purchase as in
     * progress.
     */
    public static final int LOAD = 1;
    public static final int TRANSACTION = 2;

    /**
     * Values of mStep, read by onKeyDown to decide what the back key does.
     */
    private static final int STEP_TRANSACTION = 1;
    private static final int STEP_TRANSACTION_SUCCEED = 2;
    private static final int DEFAULT_STEP = 0;

    private List<SubscriptionProduct> mProductsList;
    private AbstractBillingObserver mBillingObserver;
    private SubscriptionProduct mProduct;
    /**
     * Reset to DEFAULT_STEP on every error, cancel or loading screen so that back works normally
     * again.
     */
    private int mStep;

    private final String LOG_NAME = "SubscriptionActivity";
    /**
     * Set once the wheel animation has started under window focus, so setLoadingViews can start
     * the wheel itself on later layout swaps.
     */
    private boolean mHasFocus;
    /**
     * Cached from the first wheel view found; onWindowFocusChanged starts it only when it is not
     * already running.
     */
    private AnimationDrawable mAnim = null;

    public SubscriptionActivity() {
        mHasFocus = false;
        mProductsList = null;
        mStep = DEFAULT_STEP;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Forwards each billing callback to the activity's public method of the same name, so the
        // screen logic stays in the activity.
        mBillingObserver = new AbstractBillingObserver(this) {

            @Override
            public void onBillingChecked(boolean supported) {
                SubscriptionActivity.this.onBillingChecked(supported);
            }

            @Override
            public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state, long purchaseTime) {
                SubscriptionActivity.this.onPurchaseStateChanged(itemId, state, purchaseTime);
            }

            @Override
            public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
                SubscriptionActivity.this.onRequestPurchaseResponse(itemId, response);
            }
        };
        // Shows the loading screen before billing support is known; with LOAD this also starts the
        // product request.
        setLoadingViews(LOAD);
        // The observer is registered before the check so that onBillingChecked reaches it;
        // onDestroy unregisters it.
        BillingController.registerObserver(mBillingObserver);
        BillingController.checkBillingSupported(this);
    }

    /**
     * Without billing support, the error screen is shown with billingSupported false.
     */
    public void onBillingChecked(boolean supported) {
        if (supported) {
            restoreTransactions();
            startProductRequest();
        } else {
            onTransactionError(false);
        }
    }

    /**
     * Only PURCHASED is acted on and other states are ignored. Reads mProduct, which
     * startTransactionRequest sets before the purchase is requested.
     */
    public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state, long purchaseTime) {
        if (state == Transaction.PurchaseState.PURCHASED) {

            // Builds the receipt JSON by hand, sending the state as its enum ordinal; purchaseTime
            // is divided by 1000, so 1500 becomes 1.
            String json = "";
            json += "{\"purshaseState\":"
                    + Transaction.PurchaseState.PURCHASED.ordinal() + ", \"productId\":\""
                    + itemId + "\",\"purchaseTime\":\"" + purchaseTime / 1000
                    + "\"}";
            String receipt = Base64.base64Encode(json.getBytes());
            // The receipt and the chosen product's duration are saved before the server call. The
            // server's reply arrives in onBillingRequestSucceed or onBillingRequestError.
            PersistentDataUtils.setSubscriptionInfos(this, receipt);
            PersistentDataUtils.setSubscriptionDuration(this, mProduct.getDuration());
            ServerConnection.getInstance(this).startBilling(this, receipt);
        }
    }

    /**
     * RESULT_OK only logs, because the outcome arrives later through onPurchaseStateChanged.
     */
    public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
        switch (response) {
            case RESULT_OK: {
                DebugUtils.log(LOG_NAME, "purchase was successfully sent to server");
                break;
            }
            // A cancel returns to the product list, rebuilt from the already loaded mProductsList.
            case RESULT_USER_CANCELED: {
                DebugUtils.log(LOG_NAME, "user canceled purchase");
                mStep = DEFAULT_STEP;
                setProductViews();
                break;
            }
            // Every failure code leads to the error screen with billingSupported true.
            case RESULT_SERVICE_UNAVAILABLE:
            case RESULT_BILLING_UNAVAILABLE:
            case RESULT_ITEM_UNAVAILABLE:
            case RESULT_DEVELOPER_ERROR:
            case RESULT_ERROR: {
                DebugUtils.log(LOG_NAME, "purchase failed");
                onTransactionError(true);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Asks the billing library to restore transactions only while the observer reports that they
     * have not been restored yet.
     */
    private void restoreTransactions() {
        if (!mBillingObserver.isTransactionsRestored()) {
            BillingController.restoreTransactions(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BillingController.unregisterObserver(mBillingObserver);
    }

    /**
     * Back is consumed while a purchase is in progress and leads to the main result after success.
     * For any other step, or any other key, the superclass handles it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = false;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                switch (mStep) {
                    case STEP_TRANSACTION_SUCCEED:
                        goToMainActivity();
                        res = true;
                        break;
                    case STEP_TRANSACTION:
                        res = true;
                }
                break;
        }
        if (!res) {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    /**
     * An AnimationDrawable started before the window has focus may not run, so the wheel is
     * started here once focus arrives.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            ImageView img = (ImageView) findViewById(R.id.wheel);
            if (img != null) {
                if (mAnim == null) {
                    mAnim = (AnimationDrawable) img.getBackground();
                }
                if (!mAnim.isRunning()) {
                    mAnim.start();
                    mHasFocus = true;
                }
            }
        }
    }

    /**
     * Replaces the whole layout, so any earlier screen and its listeners are dropped.
     */
    public void setLoadingViews(int state) {
        setContentView(R.layout.generic_message_wheel);

        int msg = R.string.PurchaseLoading;
        if (state == TRANSACTION) {
            msg = R.string.PurchaseInProgress;
            mStep = STEP_TRANSACTION;
        } else {
            mStep = DEFAULT_STEP;
        }

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.PurchaseValidationSuccessTitle);
        TextView content = (TextView) findViewById(R.id.content);
        content.setText(msg);
        // Only starts the wheel when focus was seen earlier; otherwise onWindowFocusChanged starts
        // it.
        if (mHasFocus) {
            ImageView img = (ImageView) findViewById(R.id.wheel);
            AnimationDrawable wheel = (AnimationDrawable) img.getBackground();
            wheel.start();

        }
        if (state == LOAD) {
            startProductRequest();
        }
    }

    /**
     * Rebuilds the product screen from mProductsList as filled by onProductsRequestSucceed; the
     * cancel button finishes without setting a result.
     */
    private void setProductViews() {
        setContentView(R.layout.subscription);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.SubscriptionTitle);
        TextView content = (TextView) findViewById(R.id.content);
        content.setText(R.string.SubscriptionContent);
        ListView listView = (ListView) findViewById(R.id.listview);

        Button button = (Button) findViewById(R.id.button);

        button.setText(R.string.CANCEL);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goToAccountExpiredActivity();
            }
        });

        SubscriptionProductsAdapter adapter = new SubscriptionProductsAdapter(this, this, mProductsList);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Products are requested for the stored country code; the answer comes back through
     * onProductsRequestSucceed or onProductsRequestError.
     */
    private void startProductRequest() {
        ServerConnection.getInstance(this).startGetProducts(this, PersistentDataUtils.getCurrentCountryCode(this));
    }

    /**
     * position indexes mProductsList; the chosen product is kept in mProduct for the receipt built
     * in onPurchaseStateChanged.
     */
    public void startTransactionRequest(int position) {
        mProduct = mProductsList.get(position);
        BillingController.requestPurchase(this, mProduct.getProductId(), true);
    }

    @Override
    public void onProductsRequestSucceed(JSONArray products) {
        int type = 0;
        mProductsList = new ArrayList<SubscriptionProduct>();
        // A JSONException stops the loop and is only logged, so the products parsed before it stay
        // in the list.
        try {
            for (int i = 0; i < products.length(); i++) {
                mProductsList.add(new SubscriptionProduct(products.getJSONObject(i), this));
            }
        } catch (JSONException j) {
            DebugUtils.log(LOG_NAME, "JsonException j: [" + j.getMessage() + "]");
        }
        switch (type) {
            case 0:
                setProductViews();
                break;
            default:
                goToNoSubscriptionProducts();
        }
    }

    @Override
    public void onProductsRequestError() {
        goToNoSubscriptionProducts();
    }

    private void onTransactionSucceed(long expirationTime) {
        mStep = STEP_TRANSACTION_SUCCEED;
        setContentView(R.layout.generic_message_one_button);
        long currentExDate = PersistentDataUtils.getExpirationDate(this);
        // The gap between the new and the stored expiration date is treated as seconds and counted
        // in whole 30-day months: 5184000 gives 2, and 2000000 gives 0.
        long duration = expirationTime - currentExDate;
        // 2592000 seconds = 30 days
        int months = (int) duration / 2592000;
        String content = getString(R.string.PurchaseSucceedContent, months);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.PurchaseValidationSuccessTitle);
        TextView text = (TextView) findViewById(R.id.content);
        text.setText(content);

        Button button = (Button) findViewById(R.id.button);
        button.setText(R.string.NEXT);

        // The new expiration date is stored only after the old one has been read for the month
        // count above.
        PersistentDataUtils.setExpirationDate(getApplicationContext(), expirationTime);

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goToMainActivity();
            }
        });
    }

    /**
     * billingSupported records whether the failure came from a purchase attempt or from missing
     * billing support.
     */
    private void onTransactionError(final boolean billingSupported) {
        mStep = DEFAULT_STEP;
        setContentView(R.layout.generic_message_one_button);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.SubscriptionTitle);
        TextView text = (TextView) findViewById(R.id.content);
        text.setText(R.string.PurchaseValidationFailContent);

        Button button = (Button) findViewById(R.id.button);
        button.setText(R.string.BACK);

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (billingSupported) {
                    setProductViews();
                }
                goToNoSubscriptionProducts();
            }
        });
    }

    /**
     * The caller receives result code 25 here and 5 from goToMainActivity;
     * goToAccountExpiredActivity sets no result.
     */
    private void goToNoSubscriptionProducts() {
       setResult(25);
       finish();
    }

    private void goToMainActivity() {
        setResult(5);
        finish();
    }

    private void goToAccountExpiredActivity() {
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Runs when the server rejects the receipt; unlike onTransactionError, the back button here
     * always finishes with result 25.
     */
    @Override
    public void onBillingRequestError(int errorCode) {
        mStep = DEFAULT_STEP;
        setContentView(R.layout.generic_message_one_button);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.SubscriptionTitle);
        TextView text = (TextView) findViewById(R.id.content);
        text.setText(R.string.PurchaseValidationFailContent);

        Button button = (Button) findViewById(R.id.button);
        button.setText(R.string.BACK);

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goToNoSubscriptionProducts();
            }
        });
    }

    /**
     * Replaces the stored receipt with "none" once the server accepts it, then widens the int
     * expiration time to long for the success screen.
     */
    @Override
    public void onBillingRequestSucceed(String hash, int expirationTime) {
        PersistentDataUtils.setSubscriptionInfos(this, "none");
        onTransactionSucceed((long) expirationTime);
    }
}
