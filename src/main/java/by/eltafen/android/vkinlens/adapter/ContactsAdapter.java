/*
 * Adapts the shared contacts list adapter to this app's contact row layout by returning the ids of
 * its views and its placeholder drawable. It also adds a marker on the current user's own row. The
 * two constructors differ only in passing either a contact filter or a remove flag to the base
 * class.
 */
package by.eltafen.android.vkinlens.adapter;

import android.content.Context;
import android.view.View;

import by.eltafen.android.common.adapter.AbstractAdapterWithViewHolder;
import by.eltafen.android.vk.contacts.adapter.ContactsAbstractAdapter;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vk.contacts.view.ContactsAbstractListView;
import by.eltafen.android.vkinlens.R;

import java.util.List;

/**
 * Contacts Adapter
 *
 */
public class ContactsAdapter extends ContactsAbstractAdapter {

    public ContactsAdapter(Context c, List<UserItem> pList, boolean isGroup, ContactsAbstractListView.Filter contactFilter) {
        super(R.layout.contact_item_layout, c, pList, isGroup, contactFilter);
    }

    public ContactsAdapter(Context c, List<UserItem> pList, boolean isGroup, boolean isRemove) {
        super(R.layout.contact_item_layout, c, pList, isGroup, isRemove);
    }

    /**
     * Each of these getters gives the base adapter one id from this app's resources.
     */
    @Override
    public int getDeleteMemberResourceId() {
        return R.id.deleteMember;
    }

    @Override
    public int getAddToFriendLoadingId() {
        return R.id.addToFriendLoading;
    }

    @Override
    public int getAddToFriendResourceId() {
        return R.id.addToFriend;
    }

    @Override
    public int getFirstCharacterResourceId() {
        return R.id.firstCharacter;
    }

    @Override
    public int getOnlineResourceId() {
        return R.id.isOnline;
    }

    @Override
    public int getLabelResourceId() {
        return R.id.label;
    }

    @Override
    public int getPlaceHolderDrawableId() {
        return R.drawable.ph;
    }

    @Override
    public int getIconResourceId() {
        return R.id.icon;
    }

    @Override
    public void init(AbstractAdapterWithViewHolder.ViewHolder convertView, UserItem item) {
        // The base binding runs first and only then is the selected marker set; GONE makes sure
        // rows of other users take no space for it.
        super.init(convertView, item);
        if (item.getCurrent()) {
            convertView.findViewById(R.id.selected).setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.selected).setVisibility(View.GONE);
        }
    }
}
