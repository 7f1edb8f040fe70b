/*
 * Wires a search field so that each edit re-filters an adapter, reveals an optional container and
 * pauses an optional paginator while a non-empty query is active. A caller-supplied EditText is
 * used when given, and the layout's own field is then hidden; otherwise the layout's field at
 * searchfilterId is used.
 */
package by.eltafen.android.vk.common.view.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import by.eltafen.android.common.adapter.AbstractAdapter;
import by.eltafen.android.common.adapter.Paginator;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.common.util.StringUtil;

public class ViewUtils {

    /**
     * Nothing happens when root is null. When customSearchView is given, root must still contain a
     * view at searchfilterId, because that view is hidden.
     */
    public static void initSearchInput(View root,
                                       final AbstractAdapter adapter,
                                       final Paginator paginator,
                                       final String aFilter,
                                       EditText customSearchView,
                                       final ViewGroup container,
                                       int searchfilterId) {
        if (root != null) {
            EditText searchView = customSearchView;
            if (customSearchView == null) {
                searchView = (EditText) root.findViewById(searchfilterId);
            } else {
                root.findViewById(searchfilterId).setVisibility(View.GONE);
            }
            searchView.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // If the event is a key-down event on the "enter" button
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        Log.i("event", "captured");
                        // Consuming the Enter key-down keeps it from reaching the field; every
                        // other key returns false and is handled normally.
                        return true;
                    }
                    return false;
                }
            });
            searchView.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String filter = s.toString();
                    if (container != null) {
                        container.setVisibility(View.VISIBLE);
                    }
                    if (adapter != null) {
                        if (paginator != null) {
                            // The paginator is paused before every filter run and resumed only
                            // when the text is empty. Typing "ab" therefore leaves paging paused
                            // until the field is cleared.
                            paginator.setPause(true);
                        }
                        adapter.getFilter().filter(filter);
                        if (StringUtil.isEmpty(filter) && paginator != null) {
                            paginator.setPause(false);
                        }
                    }
                }
            });
            // setText fires the watcher just added, so the initial filter is applied at once. When
            // aFilter is empty, the text "" is set instead, which also resumes the paginator.
            searchView.setText(StringUtil.isEmpty(aFilter) ? "" : aFilter);
        }
    }
}
