package by.eltafen.android.common;

import android.content.Context;
import android.support.v4.app.Fragment;

import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.exception.ParseContentException;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.common.ui.MessageBuilder;
import by.eltafen.android.common.util.Log;

/**
 * Fragment that acts as the task delegate of its screen, as {@link XListFragment} does for lists.
 */
public class XFragment extends Fragment implements ICommonTaskDelegate {

    private static final String TAG = XFragment.class.getSimpleName();

    @Override
    public Context getContext() {
        // Null while the fragment is detached, so callers of getContext must allow for null.
        return getActivity();
    }

    @Override
    public void showLoadingDialog() {
    }

    @Override
    public void dismissLoadingDialog() {
    }

    @Override
    public void onNoConnection(AbstractTaskCreator taskCreator) {
        // When the fragment is detached, the context is null and no message is shown.
        MessageBuilder.buildNoConnection(getActivity(), taskCreator);
    }

    @Override
    public void onParseContentException(AbstractTaskCreator taskCreator, ParseContentException e) {
        Log.e(TAG, "onParseContentException", e);
    }

    @Override
    public void onOtherError(AbstractTaskCreator taskCreator, Throwable e) {
        Log.e(TAG, "onOtherError", e);
    }

    @Override
    public void executeTask(AbstractTaskCreator taskCreator) {
        taskCreator.start();
    }

    @Override
    public void runOnUiThread(Runnable runnable) {
        // A runnable passed while the fragment is detached is dropped, not queued.
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }
}
