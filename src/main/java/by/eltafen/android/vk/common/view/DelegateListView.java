/*
 * A FrameLayout that inflates a layout chosen by the subclass, wires the list inside it and also
 * acts as the task delegate for network loads. The view with id android.R.id.list may be a plain
 * ListView or a pull-to-refresh list; for the latter, each pull calls the subclass's onRefresh,
 * and setRefreshComplete ends the refresh state. The delegate callbacks show or hide the view
 * named by getLoadingId, post actions through this view and start tasks directly. The error
 * callbacks do nothing unless overridden.
 */
package by.eltafen.android.vk.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.exception.ParseContentException;
import by.eltafen.android.common.http.task.AbstractTaskCreator;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public abstract class DelegateListView extends FrameLayout implements AdapterView.OnItemClickListener, ICommonTaskDelegate {

    public interface INotifyDataSetChanged {
        public void notifyDataSetChanged();
    }

    private ListView mListView;

    private View mRoot;

    public DelegateListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public DelegateListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DelegateListView(Context context) {
        super(context);
        init();
    }

    /**
     * Runs from every constructor, so getLayoutId and getLoadingId are called before subclass
     * field initializers run and must not depend on subclass instance state. Any view at
     * android.R.id.list that is not a ListView is cast to PullToRefreshListView, so the layout
     * must hold one of the two.
     */
    private void init() {
        mRoot = View.inflate(getContext(), getLayoutId(), null);
        View view = mRoot.findViewById(android.R.id.list);
        if (view instanceof ListView) {
            mListView = (ListView) view;
        } else {
            PullToRefreshListView pullToRefreshListView = (PullToRefreshListView) view;
            mListView = pullToRefreshListView.getRefreshableView();
            pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
                @Override
                public void onRefresh(PullToRefreshBase refreshView) {
                    DelegateListView.this.onRefresh();
                }
            });
        }
        mListView.setOnItemClickListener(this);
        addView(mRoot);
    }

    public abstract void onRefresh();

    /**
     * Only valid when the layout uses a PullToRefreshListView at android.R.id.list; with a plain
     * ListView the cast throws.
     */
    public void setRefreshComplete() {
        PullToRefreshListView view = (PullToRefreshListView) mRoot.findViewById(android.R.id.list);
        view.onRefreshComplete();
    }

    public void load() {

    }

    public abstract int getLayoutId();

    public ListView getListView() {
        return mListView;
    }

    public View getRoot() {
        return mRoot;
    }

    public abstract int getLoadingId();

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void showLoadingDialog() {
        // The root and the loading view are both null-checked, so a layout with no view for
        // getLoadingId simply shows no indicator.
        if (mRoot != null) {
            View view = mRoot.findViewById(getLoadingId());
            if (view != null) {
                view.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void dismissLoadingDialog() {
        if (mRoot != null) {
            View view = mRoot.findViewById(getLoadingId());
            if (view != null) {
                view.setVisibility(GONE);
            }
        }
    }

    @Override
    public void onOtherError(AbstractTaskCreator taskCreator, Throwable otherError) {
    }

    @Override
    public void onNoConnection(AbstractTaskCreator taskCreator) {

    }

    @Override
    public void onParseContentException(AbstractTaskCreator taskCreator, ParseContentException parseContentException) {

    }

    @Override
    public void runOnUiThread(Runnable action) {
        // post hands the action to the UI thread through this view's message queue.
        post(action);
    }

    @Override
    public void executeTask(AbstractTaskCreator taskCreator) {
        taskCreator.start();
    }
}
