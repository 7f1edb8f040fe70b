/*
 * A list-fragment form of the array loader, adding empty-view handling. The fragment retains its
 * instance across activity recreation. On restore it reloads when the saved list is null or empty;
 * otherwise it runs the onApplyUI hook and then applyUI. Each successful result shows or hides the
 * layout's android.R.id.empty view, depending on whether the list has items. The list view is made
 * invisible in onStop and visible again in onStart. getList never returns null.
 */
package by.eltafen.android.common;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class XLoadArrayListFragment<T extends Parcelable> extends
        XListFragment implements ISuccess<List<T>> {

    private List<T> mList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = null;
        if (container == null) {
            Log.xd(this, "onCreateView container null");
        } else {
            Log.xd(this, "onCreateView container");
            int fragmentLayout = getFragmentLayout();
            view = inflater.inflate(fragmentLayout, null);
        }
        return view;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A retained fragment keeps its fields, including mList, when the activity is recreated,
        // as long as it is not on the back stack.
        setRetainInstance(true);
        Log.xd(this, "onActivityCreated");
        if (savedInstanceState == null) {
            load();
        } else {
            ArrayList<Parcelable> parcelableArrayList = savedInstanceState
                    .getParcelableArrayList("list");
            // Unlike XLoadArrayFragment, an empty saved list also triggers a fresh load.
            if (parcelableArrayList != null && !parcelableArrayList.isEmpty()) {
                mList = (List<T>) parcelableArrayList;
                // Subclasses can read their own saved extras here before the list is drawn.
                onApplyUI(savedInstanceState);
                applyUI(mList);
            } else {
                load();
            }
        }
    }

    /**
     * Called after savedInstanceState check for empty or null
     * 
     * @param savedInstanceState
     */
    protected void onApplyUI(Bundle savedInstanceState) {
        
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.xd(this, "onSaveInstanceState");
        // The cast needs mList to be an ArrayList or null. The list created by getList satisfies
        // this.
        outState.putParcelableArrayList("list",
                (ArrayList<? extends Parcelable>) mList);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void success(List<T> list) {
        Log.xd(this, "success");
        // Late results after detach are dropped, so the view is not touched.
        if (!isAdded() || isDetached()) {
            return;
        }
        // The empty view follows the new list: shown when it has no items, hidden otherwise.
        if (list == null || list.isEmpty()) {
            showEmptyView();
        } else {
            hideEmptyView();
        }
        mList = list;
        applyUI(mList);
    }
    
    /**
     * Does nothing when the fragment has no view or the layout has no android.R.id.empty child.
     */
    protected void hideEmptyView() {
        final View rootView = getView();
        if (rootView != null) {
            View emptyView = rootView.findViewById(android.R.id.empty);
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }
    
    protected void showEmptyView() {
        final View rootView = getView();
        if (rootView != null) {
            View emptyView = rootView.findViewById(android.R.id.empty);
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    public List<T> getList() {
        // The new empty list becomes mList, so callers that add to it change the list that is
        // saved and drawn.
        if(mList == null) {
            mList = new ArrayList<T>();
        }
        return mList;
    }

    public abstract int getFragmentLayout();

    public abstract void applyUI(List<T> list);

    public abstract void load();
    
    @Override
    public void onStart() {
        Log.xd(this, "onStart");
        // getListView throws IllegalStateException before the content view exists. That case is
        // caught and the visibility step is skipped.
        try {
            ListView listView = getListView();
            if (listView != null) {
                listView.setVisibility(View.VISIBLE);
            }
        } catch (IllegalStateException e) {
        }
        super.onStart();
    }
    
    @Override
    public void onStop() {
        Log.xd(this, "onStop");
        // As in onStart, a fragment without a content view has no list view to hide.
        try {
            ListView listView = getListView();
            if (listView != null) {
                listView.setVisibility(View.INVISIBLE);            
            }
        } catch (IllegalStateException e) {
        }
        super.onStop();
    }

}
