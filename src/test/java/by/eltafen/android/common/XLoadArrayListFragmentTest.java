/*
 * Robolectric tests that attach a minimal list fragment to a started activity and check, through
 * its public hooks, how the empty view and the loading dialog behave. JUnit makes a new instance
 * for each test, so each test gets its own activity controller.
 */
package by.eltafen.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class XLoadArrayListFragmentTest {

    /**
     * A concrete subclass whose loading hooks do nothing, so only the base fragment's own handling
     * runs.
     */
    public static class Items extends XLoadArrayListFragment<Bundle> {
        public int getFragmentLayout() { return android.R.layout.list_content; }
        /**
         * Adds a view with the empty id to the inflated layout, for the first test to find and
         * inspect.
         */
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            View view = super.onCreateView(inflater, container, state);
            if (view != null) {
                TextView empty = new TextView(inflater.getContext());
                empty.setId(android.R.id.empty);
                ((ViewGroup) view).addView(empty);
            }
            return view;
        }
        public void applyUI(List<Bundle> list) { }
        public void load() { }
    }

    private final ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();

    private Items add(boolean inContainer) {
        Items fragment = new Items();
        // Placed in the content container, the fragment gets a visible place; added by tag only,
        // it sits in no container, as the second test needs.
        if (inContainer) {
            controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        } else {
            controller.get().getSupportFragmentManager().beginTransaction().add(fragment, "items").commit();
        }
        // Runs the commit now, so the fragment is attached before the test uses it.
        controller.get().getSupportFragmentManager().executePendingTransactions();
        return fragment;
    }

    @Test
    public void aFirstResultWithItemsHidesTheEmptyViewAndNoMinutesReadAsNoData() {
        Items fragment = add(true);
        fragment.success(Arrays.asList(new Bundle()));
        TextView empty = (TextView) fragment.getView().findViewById(android.R.id.empty);
        assertEquals(View.GONE, empty.getVisibility());

        // Uses the empty view's id as the target, so the same TextView carries the text checked
        // next.
        fragment.setMinutsText(android.R.id.empty, null);
        assertEquals("No data", empty.getText().toString());
    }

    @Test
    public void aFragmentWithoutAViewStopsAndItsLoadingDialogGoesWithTheActivity() {
        add(false).showLoadingDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Tearing the activity down must also dismiss the dialog the fragment showed.
        controller.pause().stop().destroy();
        assertFalse(dialog.isShowing());
    }
}
