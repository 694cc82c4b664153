/*
 * Gives the app's fragments a shared view lifecycle. onCreateView hands inflation to the
 * subclass's inflateView. onDestroyView calls deflateView before the framework's own teardown, so
 * a subclass still holds its views while it releases them. Subclasses also get an orientation
 * check, a quality-icon setter and a forward to the activity-side unbindDrawables helper.
 */
package com.mivovik.activities.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mivovik.core.contextwrappers.WopataBaseActivity;
import com.mivovik.models.SmartDriver;

/**
 * Base of the dashboard and music fragments. Subclasses build their view in inflateView and
 * release it in deflateView, which runs when the view is destroyed.
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateView(inflater, container);
    }

    @Override
    public void onDestroyView() {
        deflateView();
        // deflateView runs before this call, while the view tree still belongs to the fragment.
        super.onDestroyView();
    }

    protected abstract View inflateView(LayoutInflater inflater, ViewGroup container);

    protected abstract void deflateView();

    public boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    protected void setQualityImage(final SmartDriver.Quality quality, ImageView imageView, boolean mySide) {
        final int qualityResId = SmartDriver.Quality.getResourceId(quality, mySide);
        // A resource id of 0 means there is no icon for this quality and side. The image view is
        // then taken out of the layout rather than left blank.
        if (qualityResId != 0) {
            imageView.setImageResource(qualityResId);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    protected void unbindDrawables(View view) {
        WopataBaseActivity.unbindDrawables(view);
    }
}
