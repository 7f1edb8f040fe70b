/*
 * Connects the shared contact list to this app's layout, view ids, empty-state strings and
 * adapter, and decides what a tap on a contact does. On a large-screen MainActivity, the tapped
 * user is passed to the activity and marked as the current row in place. Otherwise UserActivity is
 * started for that user. When the list first loads on a large screen with the all filter, the
 * first contact is selected automatically, so the detail pane is not empty.
 */
package by.eltafen.android.vkinlens.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;

import by.eltafen.android.vk.contacts.adapter.ContactsAbstractAdapter;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vk.contacts.view.ContactsAbstractListView;
import by.eltafen.android.vkinlens.MainActivity;
import by.eltafen.android.vkinlens.R;
import by.eltafen.android.vkinlens.UserActivity;
import by.eltafen.android.vkinlens.adapter.ContactsAdapter;

import java.util.List;

public class ContactsListView extends ContactsAbstractListView {

    /**
     * The row marked as current on large screens; only this item keeps its current flag set.
     */
    private UserItem current;

    public ContactsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ContactsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactsListView(Context context) {
        super(context);
    }

    public ContactsListView(Context context, Filter filter, boolean showInvite) {
        super(context, filter, showInvite);
    }

    public ContactsListView(Context context, Filter filter, boolean showInvite, EditText edtSearch, ViewGroup loadingView) {
        super(context, filter, showInvite, edtSearch, loadingView);
    }

    @Override
    public int getLoadingId() {
        return R.id.loading;
    }

    @Override
    public int getSearchFilterId() {
        return R.id.searchFilter;
    }

    @Override
    public int getLayoutId() {
        return R.layout.search_list_view;
    }

    @Override
    public int getEmptyViewId() {
        return R.id.emptyView;
    }

    @Override
    public void onInit(List<UserItem> list) {
        // Auto-selects only when the list has items, the host is a large-screen MainActivity and
        // the filter shows all contacts.
        if (list != null && !list.isEmpty() && getContext() instanceof MainActivity && ((MainActivity) getContext()).isLarge() && isFilterAll()) {
            onUserItemClick(list.get(0));
        }
    }

    @Override
    public void onUserItemClick(UserItem userItem) {
        if (getContext() instanceof MainActivity && ((MainActivity) getContext()).isLarge()) {
            ((MainActivity) getContext()).onUserChanged(userItem);
            // The old selection must be cleared first, or two rows would stay highlighted.
            if (current != null) {
                current.setCurrent(false);
            }
            userItem.setCurrent(true);
            current = userItem;
            // Makes the adapter redraw its rows so the change of selection shows.
            getAdapter().notifyDataSetChanged();
        } else {
            Intent intent = new Intent(getContext(), UserActivity.class);
            // The whole UserItem is passed under the key ITEM.
            intent.putExtra("ITEM", userItem);
            getContext().startActivity(intent);
        }
    }

    @Override
    public int getEmptyContactsOnlineStringResource() {
        return R.string.empty_contacts_online;
    }

    @Override
    public int getEmptyContactStringResource() {
        return R.string.empty_contacts;
    }

    @Override
    public ContactsAbstractAdapter createAdapter(List<UserItem> list) {
        // The new adapter is given the list view's current filter.
        return new ContactsAdapter(getContext(), list, false, getFilter());
    }
}
