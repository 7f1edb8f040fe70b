/*
 * Gives the common list-loading fragment the same loading-view toggling as XLoadArrayFragment,
 * looked up inside the fragment's own view, plus an isLarge flag read from resources.
 */
package by.eltafen.android.vkinlens;

import android.os.Parcelable;
import android.view.View;

import by.eltafen.android.common.ContextHolder;

public abstract class XLoadArrayListFragment<T extends Parcelable> extends by.eltafen.android.common.XLoadArrayListFragment<T> {

    public boolean isLarge() {
        // Reads the resource through ContextHolder's context rather than through the fragment's
        // own getString.
        return Boolean.valueOf(ContextHolder.getInstance().getContext().getString(R.string.is_large));
    }

    @Override
    public void showLoadingDialog() {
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
}
