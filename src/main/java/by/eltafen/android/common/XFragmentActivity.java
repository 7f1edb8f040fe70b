package by.eltafen.android.common;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.exception.ParseContentException;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.common.ui.MessageBuilder;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.common.util.StringUtil;

/**
 * Fragment activity that acts as the task delegate of its screen and adds fragments by tag.
 */
public class XFragmentActivity extends FragmentActivity implements ICommonTaskDelegate {

    private static final String STRING_KEY_NO_DATA = "no_data";

    private static final String TAG = XFragmentActivity.class.getSimpleName();

    public void setText(int id, String text) {
        TextView textView = (TextView) findViewById(id);
        if (StringUtil.isEmpty(text)) {
            // Null or empty text shows the "no_data" string resource instead.
            textView.setText(StringUtil.getStringResource(STRING_KEY_NO_DATA, this));
        } else {
            textView.setText(text);
        }
    }

    /**
     * Adds the fragment with the arguments under the tag, unless a fragment with that tag is
     * already there (as after a restore).
     */
    protected void addFragment(int containerId, String tag, Fragment fragment, Bundle args) {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.findFragmentByTag(tag) == null) {
            if (args != null) {
                fragment.setArguments(args);
            }
            manager.beginTransaction().add(containerId, fragment, tag).commit();
            // Runs the add at once, so the fragment can be found by its tag as soon as this
            // returns.
            manager.executePendingTransactions();
        }
    }

    protected void addFragment(int containerId, String tag, Fragment fragment) {
        addFragment(containerId, tag, fragment, null);
    }

    /**
     * Puts the fragment in the container under the tag in place of what is there. Unlike
     * addFragment, it always replaces, even when the tag is already present.
     */
    public void replaceFragment(int containerId, String tag, Fragment fragment, Bundle args) {
        if (args != null) {
            fragment.setArguments(args);
        }
        // Allowing state loss lets the replace run after the state is saved; the change may then
        // be missing after a restore.
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment, tag).commitAllowingStateLoss();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void showLoadingDialog() {
    }

    @Override
    public void dismissLoadingDialog() {
    }

    @Override
    public void onNoConnection(AbstractTaskCreator taskCreator) {
        // Dialog offering to run the same task again.
        MessageBuilder.buildNoConnection(this, taskCreator);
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
        // Runs the task at once. No loading dialog appears, since those methods do nothing here.
        taskCreator.start();
    }
}
