/*
 * Lists SubscriptionProduct items and sends price taps back to SubscriptionActivity. One shared
 * listener reads the row position from the button's tag, shows the waiting screen, then asks the
 * activity to buy that product.
 */
package com.mivovik.activities.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.inapp.SubscriptionActivity;
import com.mivovik.inapp.SubscriptionProduct;

import java.util.List;

/**
 * One subscription_row per product: its description in the TextView R.id.content, and its
 * localized price on the Button R.id.button, whose tap starts the purchase.
 */
public class SubscriptionProductsAdapter extends ArrayAdapter<SubscriptionProduct> {

    private final LayoutInflater mInflater;
    private final SubscriptionActivity mActivity;

    /**
     * Shared by every row, so the product comes from the tag and not from a captured position.
     */
    private final View.OnClickListener mPriceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the position in this adapter, which startTransactionRequest takes as
            // given.
            int position = (Integer) v.getTag();
            // The waiting screen goes up first and sets the transaction step, then the purchase
            // is requested.
            mActivity.setLoadingViews(SubscriptionActivity.TRANSACTION);
            mActivity.startTransactionRequest(position);
        }
    };

    public SubscriptionProductsAdapter(Context context, SubscriptionActivity activity, List<SubscriptionProduct> products) {
        super(context, R.layout.subscription_row, products);
        mInflater = LayoutInflater.from(context);
        mActivity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.subscription_row, parent, false);
            // Attached only when a row is created; recycled rows already have it.
            view.findViewById(R.id.button).setOnClickListener(mPriceClickListener);
        }

        SubscriptionProduct product = getItem(position);
        ((TextView) view.findViewById(R.id.content)).setText(product.getDescription());
        Button price = (Button) view.findViewById(R.id.button);
        price.setText(product.getLocalizedPrice());
        // Rewritten on each bind: a view made for row 0 and reused at row 3 sends position 3 when
        // tapped.
        price.setTag(position);
        return view;
    }
}
