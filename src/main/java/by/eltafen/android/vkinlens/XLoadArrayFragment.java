/*
 * Adapts the common array-loading fragment to this app. The loading indicator is a view with id
 * loading inside the fragment's own view, and the layout id, load and applyUI default to doing
 * nothing, so subclasses override only what they need.
 */
package by.eltafen.android.vkinlens;

import android.os.Parcelable;
import android.view.View;

import java.util.List;

public abstract class XLoadArrayFragment<T extends Parcelable> extends by.eltafen.android.common.XLoadArrayFragment<T> {

    public boolean isLarge() {
        return Boolean.valueOf(getString(R.string.is_large));
    }

    @Override
    public void showLoadingDialog() {
        // getView is null before the view exists and after it is destroyed, so calls made then are
        // ignored.
        View root = getView();
        if (root != null) {
            View loading = root.findViewById(R.id.loading);
            if (loading != null) {
                loading.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void dismissLoadingDialog() {
        View root = getView();
        if (root != null) {
            View loading = root.findViewById(R.id.loading);
            if (loading != null) {
                loading.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getFragmentLayout() {
        return 0;
    }

    @Override
    public void load() {

    }

    @Override
    public void applyUI(List<T> list) {

    }
}
