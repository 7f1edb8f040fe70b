/*
 * A base for fragments that fetch a list of Parcelable items and draw it. Subclasses supply the
 * layout, load() to fetch the list and applyUI to render it. On first creation the fragment calls
 * load. On recreation it redraws the list saved under "list" without loading, and loads only if
 * nothing was saved. success keeps and draws a result only while the fragment is attached.
 */
package by.eltafen.android.common;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import by.eltafen.android.common.http.ISuccess;

import java.util.ArrayList;
import java.util.List;

public abstract class XLoadArrayFragment<T extends Parcelable> extends XFragment implements ISuccess<List<T>> {

    private List<T> mList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // Without a container no view is inflated, and the fragment has no UI.
        if (container != null) {
            int fragmentLayout = getFragmentLayout();
            view = inflater.inflate(fragmentLayout, null);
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
            ArrayList<Parcelable> parcelableArrayList = savedInstanceState.getParcelableArrayList("list");
            if (parcelableArrayList != null) {
                mList = (List<T>) parcelableArrayList;
                applyUI(mList);
            } else {
                load();
            }
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // mList must be an ArrayList or null for this cast. When no result has arrived yet, null
        // is saved, and restoring then calls load again.
        outState.putParcelableArrayList("list", (ArrayList<? extends Parcelable>) mList);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void success(List<T> list) {
        // A result that arrives after the fragment left its activity is ignored and not stored.
        if (!isAdded() || isDetached()) {
            return;
        }
        mList = list;
        applyUI(mList);
    }

    public abstract int getFragmentLayout();

    public abstract void applyUI(List<T> list);

    public abstract void load();
}
