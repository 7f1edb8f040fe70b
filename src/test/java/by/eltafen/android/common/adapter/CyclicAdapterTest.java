/*
 * Checks that the adapter's starting position, however it is chosen, maps back to the first item
 * when that row is bound.
 */
package by.eltafen.android.common.adapter;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CyclicAdapterTest {

    @Test
    public void theInitialRowBindsTheFirstItem() {
        final List<String> bound = new ArrayList<String>();
        CyclicAdapter<String> adapter = new CyclicAdapter<String>(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_list_item_1, Arrays.asList("a", "b")) {
            @Override
            public void init(View convertView, String item) {
                bound.add(item);
            }
        };
        // Null convert view and parent, as for a row drawn for the first time.
        adapter.getView(adapter.getInitialPosition(), null, null);
        assertEquals(Arrays.asList("a"), bound);
    }
}
