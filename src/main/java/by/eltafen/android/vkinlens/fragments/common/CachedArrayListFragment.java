/*
 * Shows a pull-to-refresh list of cached models. load() runs a CachedListTask filtered by
 * getFilterQuery(), shows any cached rows and then asks the subclass to refresh. applyUI binds
 * each result list to the list view. The isFromCache flag is shared between the two so that rows
 * read from the cache are not written back, while later results passed to applyUI are saved
 * through ModelCacheManager. Subclasses supply the adapter, item click handling, view id, creator
 * and the refresh itself.
 */
package by.eltafen.android.vkinlens.fragments.common;

import android.view.View;
import android.widget.AdapterView;

import by.eltafen.android.common.adapter.AbstractAdapter;
import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.cache.model.AbtractCacheModelParcelable;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.vk.common.task.CachedListTask;
import by.eltafen.android.vkinlens.XLoadArrayListFragment;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.List;

public abstract class CachedArrayListFragment<T extends AbtractCacheModelParcelable> extends XLoadArrayListFragment<T> {

	private AdapterView mRefreshableView;
	private AbstractAdapter<T> adapter;
	
	/**
	 * Set while the cached result of load() is being handled; applyUI skips the cache write while
	 * it is set.
	 */
	private boolean isFromCache = true;

	public abstract AbstractAdapter<T> createAdapter(List<T> pList);
	public abstract void onItemClick(final T pItem);
	public abstract void init();
	public abstract int getPullToRefreshViewId();
	public abstract BaseModel.ICreator<T> getCreator();
	public abstract void refresh(boolean pSync, boolean pUpdateFromServer);
	public abstract String getFilterQuery();

	@Override
	public void load() {
		CachedListTask<T> task = new CachedListTask<T>(this, getCreator(), true, null, null) {

			@Override
			public void success(List<T> pResult) {
				// A null or empty cache shows nothing and calls refresh(true, true) at once;
				// otherwise the cached rows are shown before refresh(false, false).
				if (pResult == null || pResult.isEmpty()) {
					isFromCache = false;
					refresh(true, true);
					return;
				}
				applyUI(pResult);
				// Cleared only after applyUI, so the cached rows just shown are not saved again,
				// while results that arrive later are.
				isFromCache = false;
				refresh(false, false);
			}

			@Override
			protected String getSelection() {
				return CachedArrayListFragment.this.getFilterQuery();
			}
		};
		isFromCache = true;
		task.start();
	}

	@Override
	public void applyUI(List<T> pResult) {
		// The cache write runs before the null and view checks, so a fresh result is stored even
		// when the fragment has no view any more.
		if (!isFromCache) {
			ModelCacheManager.get(getContext()).asyncFullUpdate(pResult, getCreator());
		}
		if (pResult == null) {
			return;
		}
		if (getView() == null) {
			return;
		}
		final PullToRefreshAdapterViewBase pullToRefresh = (PullToRefreshAdapterViewBase) getView().findViewById(getPullToRefreshViewId());
		pullToRefresh.onRefreshComplete();
		mRefreshableView = (AdapterView) pullToRefresh.getRefreshableView();
		// The first result that gets this far creates the adapter, wires the refresh and click
		// listeners and calls init() once; later results replace the adapter's list in place and
		// notify it.
		if (adapter == null) {
			adapter = createAdapter(pResult);
			mRefreshableView.setAdapter(adapter);
			pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

                @Override
                public void onRefresh(PullToRefreshBase refreshView) {
                	refresh(false, true);
                }
            });
			mRefreshableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                	CachedArrayListFragment.this.onItemClick((T) parent.getItemAtPosition(position));
                }
            });
			init();
		} else {
			adapter.clear();
			adapter.getList().addAll(pResult);
			adapter.notifyDataSetChanged();
		}
	}

	public AdapterView getRefreshableView() {
		return mRefreshableView;
	}
	
	public AbstractAdapter getAdapter() {
		return adapter;
	}
}
