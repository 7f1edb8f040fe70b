/*
 * Shows a pull-to-refresh list that is filled first from the local model cache and then by a
 * refresh the subclass carries out. load starts a CachedListTask that reads cached rows with the
 * fragment's filter and sort order. A non-empty result is shown and a refresh follows one second
 * later; an empty result starts a forced refresh at once. applyUI handles data from both sources,
 * and the isFromCache flag decides whether results are written back to the cache and whether the
 * empty view and the paginator appear. Both flags are kept in the saved-instance bundle across
 * recreation.
 */
package by.eltafen.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import by.eltafen.android.common.XLoadArrayListFragment;
import by.eltafen.android.common.adapter.AbstractAdapter;
import by.eltafen.android.common.adapter.Paginator;
import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.cache.model.AbtractCacheModelParcelable;
import by.eltafen.android.common.http.ICommonTaskDelegateHandleNoConnection;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.common.preference.PreferenceHelper;
import by.eltafen.android.common.util.Log;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.List;

public abstract class CachedArrayListFragment<T extends AbtractCacheModelParcelable> extends XLoadArrayListFragment<T> implements ICommonTaskDelegateHandleNoConnection {

    /**
     * Fifteen minutes in milliseconds: 1000 × 60 × 15 = 900000. It is returned by
     * getCacheExpiration, which nothing in this class calls.
     */
    public final static long DEAFAULT_CACHE_EXPIRATION = 1000 * 60 * 15;

    /**
     * Prefix of the preference key that holds the time of the last cache write; cacheUpdate
     * appends the class's simple name.
     */
    private final static String PREF_CACHE_CONFIG = "last_cache_";

    private AdapterView mRefreshableView;
    private AbstractAdapter<T> adapter;
    private Paginator<T> paginator;

    /**
     * True while the list data comes from the local cache rather than a refresh. While it is set,
     * applyUI skips cacheUpdate, the empty view and paginator creation. It starts true, and every
     * load sets it back to true.
     */
    private boolean isFromCache = true;

    /**
     * Paging is opt-in and stays off unless a subclass calls setPagingSupport.
     */
    private boolean isPagingSupport = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Restored before super runs. A missing key restores false, not the field's initial true.
        if (savedInstanceState != null) {
            isFromCache = savedInstanceState.getBoolean("isFromCache", false);
            isPagingSupport = savedInstanceState.getBoolean("isPagingSupport", false);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isFromCache", isFromCache);
        outState.putBoolean("isPagingSupport", isPagingSupport);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void load() {
        // Reads cached rows with the loading dialog shown and no count or offset, filtered by
        // getFilterQuery and ordered by getSortColumn.
        CachedListTask<T> task = new CachedListTask<T>(this, getCreator(), true, null, null) {
            @Override
            public void success(final List<T> result) {
                if (result != null && !result.isEmpty()) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                applyUI(result);
                            }
                        });
                        // Cleared only after applyUI has been given the cached list. success
                        // arrives from onPostExecute on the main thread, so runOnUiThread runs
                        // applyUI immediately while isFromCache is still true, and the cached rows
                        // are not written back. Results of the later refresh then go through
                        // cacheUpdate.
                        isFromCache = false;
                        Log.d("CachedArrayListFragment", "cached_result exists");
                        PreferenceHelper.getLong(PREF_CACHE_CONFIG + getClass().getDeclaringClass(), 0);
                        View view = getView();
                        if (view != null) {
                            // One second after the cached data is shown, this starts a non-forced
                            // refresh without notifying the delegate and shows the pull-to-refresh
                            // spinner. The view is fetched again because the fragment may have
                            // lost it during the delay.
                            view.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    View view = getView();
                                    if (view != null) {
                                        refresh(false, false);
                                        PullToRefreshAdapterViewBase pullToRefresh = (PullToRefreshAdapterViewBase) view.findViewById(getPullToRefreshViewId());
                                        pullToRefresh.setRefreshing();
                                    }
                                }
                            }, 1000);
                        }
                    }
                } else {
                    // With no cached rows, a forced refresh with delegate notification starts
                    // right away. The flag is cleared first so that its results are cached and an
                    // empty result shows the empty view.
                    Log.d("CachedArrayListFragment", "cached_result empty");
                    isFromCache = false;
                    refresh(true, true);
                }
            }

            @Override
            protected String getSelection() {
                return CachedArrayListFragment.this.getFilterQuery();
            }

            @Override
            public String getSortColumn() {
                return CachedArrayListFragment.this.getSortColumn();
            }
        };
        // Each load starts in cache mode again, even if an earlier load cleared the flag.
        isFromCache = true;
        task.start();
    }

    protected long getCacheExpiration() {
        return DEAFAULT_CACHE_EXPIRATION;
    }

    protected String getSortColumn() {
        return "getDate desc";
    }

    public boolean isPagingSupport() {
        return isPagingSupport;
    }

    public void setPagingSupport(boolean isPagingSupport) {
        this.isPagingSupport = isPagingSupport;
    }

    public abstract BaseModel.ICreator<T> getCreator();

    protected boolean isFromCache() {
        return isFromCache;
    }

    @Override
    public void onHandleNoConnection(AbstractTaskCreator taskCreator) {
        View view = getView();
        if (view != null) {
            PullToRefreshAdapterViewBase pullToRefresh = (PullToRefreshAdapterViewBase) view.findViewById(getPullToRefreshViewId());
            pullToRefresh.onRefreshComplete();
        }
    }

    @Override
    public void applyUI(List<T> list) {
        // Only fresh results are saved, and this happens before the empty check, so a null or
        // empty refreshed list is also passed to cacheUpdate.
        if (!isFromCache) {
            cacheUpdate(list);
        }
        if (list != null && !list.isEmpty()) {
            View view = getView();
            if (view != null) {
                PullToRefreshAdapterViewBase pullToRefresh = (PullToRefreshAdapterViewBase) view.findViewById(getPullToRefreshViewId());
                pullToRefresh.onRefreshComplete();
                mRefreshableView = (AdapterView) pullToRefresh.getRefreshableView();
                // The first non-empty list builds the adapter, installs the refresh and click
                // listeners once and calls init. Later lists reuse that adapter by replacing its
                // contents.
                if (adapter == null) {
                    adapter = createAdapter(list);
                    mRefreshableView.setAdapter(adapter);
                    pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
                        @Override
                        public void onRefresh(PullToRefreshBase refreshView) {
                            // Pull-to-refresh starts a non-forced refresh, then stops and drops
                            // the current paginator so that applyUI can build a new one for the
                            // refreshed list.
                            refresh(false, true);
                            if (paginator != null) {
                                paginator.setFinishLoading(true);
                                paginator = null;
                            }
                        }

                    });
                    mRefreshableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The callback gets the position minus one, but the item is read at
                            // the unshifted position; for example, a tap at adapter-view position
                            // 3 reports position 2.
                            CachedArrayListFragment.this.onItemClick(position - 1, (T) parent.getItemAtPosition(position));
                        }
                    });
                    init();
                } else {
                    adapter.clear();
                    adapter.getList().addAll(list);
                    adapter.notifyDataSetChanged();
                }
                // At most one paginator exists until pull-to-refresh clears it. One is built only
                // for fresh, non-cached data, when paging is enabled and isPagingAvailable agrees.
                if (paginator == null && isPagingSupport && !isFromCache && isPagingAvailable(list)) {
                    paginator = new Paginator<T>(this, (AbsListView) mRefreshableView, adapter) {
                        @Override
                        public String nextPage() {
                            // No page token is used: load ignores its argument and calls
                            // loadNewPage, whose results are appended through updateAdapter.
                            return null;
                        }

                        @Override
                        public void load(String nextPage) {
                            CachedArrayListFragment.this.loadNewPage(new ISuccess<List<T>>() {
                                @Override
                                public void success(List<T> list) {
                                    updateAdapter(list);
                                }
                            });
                        }

                        @Override
                        protected boolean conditionToNotFinishPaging(List<T> result) {
                            // Paging goes on only while both the Paginator's own condition and the
                            // fragment's hook allow it.
                            return super.conditionToNotFinishPaging(result) && CachedArrayListFragment.this.conditionToNotFinishPaging(result);
                        }

                        @Override
                        public BaseModel.ICreator<T> getModelCreator() {
                            return CachedArrayListFragment.this.getCreator();
                        }

                        @Override
                        public Integer getPagingViewColor() {
                            return CachedArrayListFragment.this.getPagingViewColor();
                        }
                    };
                }
            }
        } else {
            // A null or empty list clears any rows on screen. The empty view is shown only for
            // fresh data, so an empty cache read does not show it.
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
            }
            if (!isFromCache) {
                showEmptyView();
            }
        }
    }

    protected boolean isPagingAvailable(List<T> list) {
        return true;
    }

    @Override
    protected void showEmptyView() {
        View view = getView();
        if (view != null) {
            View emptyView = view.findViewById(android.R.id.empty);
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void hideEmptyView() {
        View view = getView();
        if (view != null) {
            View emptyView = view.findViewById(android.R.id.empty);
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showLoadingDialog() {
        super.showLoadingDialog();
    }

    protected Integer getPagingViewColor() {
        return null;
    }

    @Override
    public List<T> getList() {
        // Null until the first non-empty list has created the adapter.
        return adapter == null ? null : adapter.getList ();
    }

    public void cacheUpdate(List<T> list) {
        // Records the write time under the class's simple name, then passes the list, the creator
        // and the current filter to the cache manager for an asynchronous update.
        PreferenceHelper.set(PREF_CACHE_CONFIG + getClass().getSimpleName(), System.currentTimeMillis());
        ModelCacheManager.get(getContext()).asyncFullUpdate(list, getCreator(), getFilterQuery());
    }

    protected boolean conditionToNotFinishPaging(List<T> result) {
        return true;
    }

    /**
     * The default does nothing and never calls iSuccess, so paging adds no rows unless a subclass
     * overrides it.
     */
    protected void loadNewPage(ISuccess<List<T>> iSuccess) {

    }

    public AdapterView getRefreshableView() {
        return mRefreshableView;
    }

    public AbstractAdapter getAdapter() {
        return adapter;
    }

    /**
     * The default drops the shifted position and forwards only the item.
     */
    public void onItemClick(int position, T item) {
        onItemClick(item);
    }

    public abstract AbstractAdapter<T> createAdapter(List<T> list);

    public abstract void init();

    public abstract String getFilterQuery();

    public abstract int getPullToRefreshViewId();

    public abstract void onItemClick(T item);

    public abstract void refresh(boolean force, final boolean notifyDelegate);
}
