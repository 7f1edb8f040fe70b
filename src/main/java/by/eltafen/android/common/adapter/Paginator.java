/*
 * Drives endless scrolling for an AbsListView. The constructor installs its own scroll listener,
 * adds a footer paging view when the list is a ListView, sets the adapter and registers itself
 * with it. When scrolling nears the end and paging is not loading, paused or finished,
 * continueLoading takes the next page string from the subclass and runs an HTTP model-array task
 * through the delegate. That task's success callback feeds updateAdapter, which appends rows on
 * the UI thread, or ends paging and detaches everything when a page comes back empty. The loading,
 * finishLoading and isPause flags are shared between the scroll listener and the task callbacks.
 */
package by.eltafen.android.common.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import by.eltafen.android.common.http.HttpClient.ICacheContent;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.http.json.BaseModel.ICreator;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.common.http.task.CommonAsynkTask;
import by.eltafen.android.common.http.task.ModelArrayHttpAsynkTask;
import by.eltafen.android.common.ui.UiUtil;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.common.util.StringUtil;

import java.util.List;

/**
 * Subclasses supply the page string sequence through nextPage and the model parser through
 * getModelCreator.
 */
public abstract class Paginator<T extends BaseModel> {

    protected static final String TAG = Paginator.class.getSimpleName();

    /**
     * The footer is looked up in the list by this tag, so createPagingView reuses an existing
     * footer rather than building a second one.
     */
    private static final String TAG_PAGING_VEW = "paging_vew";

    /**
     * Resource names resolved through StringUtil.getStringResource: this label is shown while the
     * adapter has rows, PAGING_DOESNT_EXISTS when it is empty.
     */
    private static final String PAGING_LOADING_LABEL = "paging_loading";

    private static final String PAGING_DOESNT_EXISTS = "paging_does_not_exists";

    /**
     * True from continueLoading until updateAdapter, so onScroll cannot start a second request
     * while one is running.
     */
    private boolean loading = false;

    /**
     * Once true, the next onScroll hides the footer and detaches the paginator.
     */
    private boolean finishLoading = false;
    private boolean isPause = false;

    private AbsListView mListView;
    private IPaging mPagingView;
    private ICommonTaskDelegate mDelegate;
    private AbstractAdapter<T> mBaseAdapter;
    private OnScrollListener additionalScrollListener;
    private OnScrollListener mScrollListener;

    /**
     * createPagingView must run before clear, because clear nulls mListView and createPagingView
     * then returns null.
     */
    private void hidePagingView() {
        IPaging paging = createPagingView();
        if (paging != null) {
            ((View)paging).setVisibility(View.GONE);
        }
        clear();
    }

    public void setPause(boolean isPause) {
        this.isPause = isPause;
    }

    /**
     * Unlinks the adapter, the footer and the scroll listener and drops every reference; after
     * this, load cannot run because mDelegate is null.
     */
    private void clear() {
        if (mBaseAdapter != null) {
            mBaseAdapter.setPaginator(null);
        }
        // Only a ListView carries the footer; the scroll listener is reset only when both list and
        // footer are known.
        if (mListView != null && mPagingView != null) {
            if (mListView instanceof ListView) {
                ((ListView)mListView).removeFooterView((View) mPagingView);
            }
            mListView.setOnScrollListener(null);
        }
        mPagingView = null;
        mListView = null;
        mDelegate = null;
        mBaseAdapter = null;
        mScrollListener = null;
    }


    public class PagingView extends TextView implements IPaging {

        public PagingView(Context context) {
            super(context);
        }

        @Override
        public String nextPage() {
            return Paginator.this.nextPage();
        }
    }

    public interface IPaging {

        public String nextPage();

    }

    /**
     * Called from the task's success callback; whether paging continues is decided by
     * conditionToNotFinishPaging.
     */
    public synchronized void updateAdapter(final List<T> result) {
        if (conditionToNotFinishPaging(result)) {
            loading = false;
            Log.d(TAG, "need next loading");
            if (mDelegate != null) {
                // The adapter's list is changed and notified on the UI thread; mBaseAdapter is
                // checked again there because clear may have run in between.
                mDelegate.runOnUiThread(
                        new Runnable() {
                            public void run() {
                                if (mBaseAdapter != null) {
                                    addToList(mBaseAdapter.getList(), result);
                                    mBaseAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                );
            }
        } else {
            loading = false;
            finishLoading = true;
            hidePagingView();
            Log.d(TAG, "finish loading");
        }
    }

    /**
     * By default any non-empty page means more pages may follow; a null or empty page ends paging.
     */
    protected boolean conditionToNotFinishPaging(List<T> result) {
        return result != null && !result.isEmpty();
    }

    public void continueLoading() {
        // Set before the request is issued so scroll events during the request do not trigger
        // another load.
        loading = true;
        final String nextPage = nextPage();
        Log.d(TAG, "start loading " + nextPage);
        load(nextPage);
    }

    /**
     * Wraps a ModelArrayHttpAsynkTask whose success goes to updateAdapter; the model creator and
     * cache content come from the subclass.
     */
    public void load(final String nextPage) {
        mDelegate.executeTask(new AbstractTaskCreator() {

            @Override
            public CommonAsynkTask create() {
                return new ModelArrayHttpAsynkTask<T>(nextPage, false, true, mDelegate) {

                    @Override
                    public ICreator<T> getModelCreator() {
                        return Paginator.this.getModelCreator();
                    }

                    @Override
                    public void success(List<T> result) {
                        updateAdapter(result);
                    }

                    @Override
                    public ICacheContent getCacheContent() {
                        return Paginator.this.getCacheContent();
                    }
                };
            }
        });
    }

    /**
     * Null by default, meaning no cache content is supplied to the task.
     */
    protected ICacheContent getCacheContent() {
        return null;
    }

    public abstract ICreator<T> getModelCreator();

    /**
     * listView must not be null. On a ListView the footer is added before setAdapter, the order
     * older Android versions require. Any other AbsListView is cast to GridView.
     */
    public Paginator(ICommonTaskDelegate delegate, AbsListView listView, AbstractAdapter<T> adapter, OnScrollListener listener, int visibleTreshHold) {
        this.mListView = listView;
        this.mDelegate = delegate;
        this.mBaseAdapter = adapter;
        this.additionalScrollListener = listener;
        mScrollListener = new EndlessScrollListener(visibleTreshHold);
        mListView.setOnScrollListener(mScrollListener);
        if (mListView instanceof ListView) {
            ((ListView)mListView).addFooterView((View) createPagingView(), null, false);
            ((ListView)mListView).setAdapter(adapter);
        } else {
            ((GridView)mListView).setAdapter(adapter);
        }
        adapter.setPaginator(this);
    }

    /**
     * Uses no extra scroll listener and a threshold of two rows.
     */
    public Paginator(ICommonTaskDelegate delegate, AbsListView listView, AbstractAdapter<T> adapter) {
        this(delegate, listView, adapter, null, 2);
    }

    /**
     * Returns null once clear has run. A tagged footer found in the list is made visible again;
     * otherwise a new 50dp centred TextView is built.
     */
    private synchronized IPaging createPagingView() {
        if (mListView == null) {
            return null;
        }
        mPagingView = (IPaging) mListView.findViewWithTag(TAG_PAGING_VEW);
        if (mPagingView == null) {
            PagingView pagingView = new PagingView(mListView.getContext());
            pagingView.setTag(TAG_PAGING_VEW);
            pagingView.setGravity(Gravity.CENTER);
            pagingView.setHeight(UiUtil.getDp(mListView.getContext(), 50));
            // Example: if the adapter is empty when the footer is built, as at construction with
            // no rows, the "does not exist" label is shown and finishLoading is set, so no page is
            // requested.
            if (mBaseAdapter.getCount() != 0) {
                pagingView.setText(StringUtil.getStringResource(PAGING_LOADING_LABEL, mDelegate.getContext()));
            } else {
                pagingView.setText(StringUtil.getStringResource(PAGING_DOESNT_EXISTS, mDelegate.getContext()));
                finishLoading = true;
            }
            if (getPagingViewColor() != null) {
                pagingView.setTextColor(getPagingViewColor());
            }
            mPagingView = pagingView;
        } else {
            if (((View)mPagingView).getVisibility() != View.VISIBLE) {
                ((View)mPagingView).setVisibility(View.VISIBLE);
            }
        }
        return mPagingView;
    }

    /**
     * Override to colour the footer text; null keeps the TextView default.
     */
    public Integer getPagingViewColor() {
        return null;
    }

    public boolean isFinishLoading() {
        return finishLoading;
    }

    public void setFinishLoading(boolean finishLoading) {
        // Detaches before storing the flag, so setting false afterwards does not reattach
        // anything.
        clear();
        this.finishLoading = finishLoading;
    }

    /**
     * Appends in place to the adapter's own list; a null page is ignored.
     */
    public void addToList(List<T> src, List<T> result) {
        if (result != null) {
            src.addAll(result);
        }
    }

    public abstract String nextPage();

    /**
     * Forwards every event to the extra listener first, then decides whether to finish or to load
     * the next page.
     */
    public class EndlessScrollListener implements OnScrollListener {

        private int visibleTreshold = 2;


        public EndlessScrollListener() {
        }

        public EndlessScrollListener(int visibleTreshold) {
            this.visibleTreshold = visibleTreshold;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (additionalScrollListener != null) {
                additionalScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            if (finishLoading) {
                if (mPagingView != null) {
                    hidePagingView();
                } else {
                    clear();
                }
            } else if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleTreshold)) {
                // While paused, loading stays false, so the next scroll event checks again.
                if (!isPause) {
                    continueLoading();
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (additionalScrollListener != null) {
                additionalScrollListener.onScrollStateChanged(view, scrollState);
            }
        }
    }
}
