/*
 * A base for fragments that fetch one Parcelable model and draw it. Subclasses supply the layout,
 * load() and applyUI. On first creation the fragment loads. On recreation it redraws the model
 * saved under "model", and loads only when none was saved. success stores and draws a result only
 * while the fragment is attached.
 */
package by.eltafen.android.common;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import by.eltafen.android.common.http.ISuccess;

public abstract class XLoadModelFragment<T extends Parcelable> extends XFragment implements ISuccess<T> {
    
    private T mModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        if (container != null) {
            int fragmentLayout = getFragmentLayout();
            view = inflater.inflate(fragmentLayout, null);
            // The inflated root is set to fill its parent with LinearLayout params, because it was
            // inflated without a parent.
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        return view;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState == null) {
            load();
        } else {
            Parcelable parcelable = savedInstanceState.getParcelable("model");
            if (parcelable != null) {
                mModel = (T) parcelable;
                applyUI(mModel);
            } else {
                load();
            }
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // When no model has arrived yet, null is saved, so the restored fragment calls load again.
        outState.putParcelable("model", mModel);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void success(T model) {
        // A result that arrives after the fragment leaves its activity is ignored.
        if (!isAdded() || isDetached()) {
            return;
        }
        mModel = model;
        applyUI(mModel);
    }

    public abstract int getFragmentLayout();

    public abstract void applyUI(T model);

    public abstract void load();    
}
