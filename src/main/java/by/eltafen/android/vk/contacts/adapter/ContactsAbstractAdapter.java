/*
 * Binds UserItem rows for contact lists: photo, name, online indicator and an optional section
 * header, plus a per-row action button. Two flags pick the mode. isGroup shows an add-to-friend
 * button, while isRemove shows a remove-member button and hides section headers. In both modes,
 * the row's action state decides whether the button or a progress view is visible. Filtering goes
 * through a name filter created on first use, which can limit results to online users.
 */
package by.eltafen.android.vk.contacts.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import by.eltafen.android.common.adapter.AbstractAdapterWithViewHolder;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.vk.common.adapter.NameAdapterFilter;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vk.contacts.view.ContactsAbstractListView;

import com.google.android.imageloader.ImageLoader;

import java.util.List;

public abstract class ContactsAbstractAdapter extends AbstractAdapterWithViewHolder<UserItem> {

	private Filter filter;

	private ContactsAbstractListView.Filter contactFilter;

	public ContactsAbstractAdapter(int layoutResource,Context c, List<UserItem> pList,
                                   boolean isGroup,
                                   boolean isRemove) {
		super(c, layoutResource, pList);
		this.isGroup = isGroup;
		this.isRemove = isRemove;
	}

	/**
	 * Forces isRemove to false and keeps the list filter. The first constructor leaves
	 * contactFilter null, so getSelection then adds no online restriction.
	 */
	public ContactsAbstractAdapter(int layoutResource, Context c, List<UserItem> pList,
                                   boolean isGroup, ContactsAbstractListView.Filter filter) {
		this(layoutResource, c, pList, isGroup, false);
		contactFilter = filter;
	}

	/**
	 * These initializers run before the constructor body, so the values the constructors assign
	 * are not overwritten.
	 */
	private boolean isGroup = false;
	private boolean isRemove = false;

	@Override
	public void init(ViewHolder convertView,UserItem contact) {
		ImageView icon = (ImageView) convertView.findViewById(getIconResourceId());
		String iconUrl = contact.getPhoto();
		Log.xd(this, icon.getLayoutParams().width);
		ImageLoader.BindResult result = ImageLoader.get(getContext()).bind(this, icon, iconUrl);
		// Any bind result other than OK puts the placeholder drawable on the icon.
		if (result != ImageLoader.BindResult.OK) {
			icon.setImageResource(getPlaceHolderDrawableId());
		}
		TextView label = (TextView) convertView.findViewById(getLabelResourceId());
		label.setText(contact.getName());
		View onlineIndicator = convertView.findViewById(getOnlineResourceId());
		// INVISIBLE rather than GONE keeps the indicator's space in the row.
		onlineIndicator.setVisibility(contact.getOnline() ? View.VISIBLE : View.INVISIBLE);
		// getFirst is unboxed in the checks below, so it must not return null.
		Boolean isFirst = contact.getFirst();
		TextView firstCharacter = (TextView) convertView.findViewById(getFirstCharacterResourceId());
		if (isRemove) {
			firstCharacter.setVisibility(View.GONE);
		} else {
			firstCharacter.setVisibility(isFirst ? View.VISIBLE : View.GONE);
		}
		if (isFirst) {
			String groupName = contact.getGroupName();
			// The header text falls back to the item's first character when the item has no group
			// name.
			if (groupName == null) {
				groupName = contact.getFirstCharacter();
			}
			firstCharacter.setText(groupName);
		}
		if (isGroup) {
			View addToFriend = convertView.findViewById(getAddToFriendResourceId());
			addToFriend.setTag(contact);
			// Action states: when an action has started, the progress view shows and the button
			// hides. When it is complete, both are hidden. Otherwise only the button shows.
			if (contact.isCompleteAction() || contact.isStartToAction()) {
				if (contact.isStartToAction()) {
					convertView.findViewById(getAddToFriendLoadingId()).setVisibility(View.VISIBLE);
				} else {
					convertView.findViewById(getAddToFriendLoadingId()).setVisibility(View.INVISIBLE);
				}
				addToFriend.setVisibility(View.INVISIBLE);
			} else {
				addToFriend.setVisibility(View.VISIBLE);
				convertView.findViewById(getAddToFriendLoadingId()).setVisibility(View.INVISIBLE);
			}
		}
        if (isRemove) {
            View removeFromGroup = convertView.findViewById(getDeleteMemberResourceId());
            removeFromGroup.setTag(contact);
            // Remove mode reuses the add-to-friend progress view id, so layouts for this mode must
            // provide that view too.
            if (contact.isCompleteAction() || contact.isStartToAction()) {
                if (contact.isStartToAction()) {
                    convertView.findViewById(getAddToFriendLoadingId()).setVisibility(View.VISIBLE);
                } else {
                    convertView.findViewById(getAddToFriendLoadingId()).setVisibility(View.INVISIBLE);
                }
                removeFromGroup.setVisibility(View.INVISIBLE);
            } else {
                removeFromGroup.setVisibility(View.VISIBLE);
                convertView.findViewById(getAddToFriendLoadingId()).setVisibility(View.INVISIBLE);
            }
        }
	}

	public abstract int getAddToFriendLoadingId();

	public abstract int getAddToFriendResourceId();

    public abstract int getDeleteMemberResourceId();

	public abstract int getOnlineResourceId();

	public abstract int getFirstCharacterResourceId();

	public abstract int getLabelResourceId();

	public abstract int getIconResourceId();

	public abstract int getPlaceHolderDrawableId();

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// In plain mode (neither group nor remove), the first five positions never show a header,
		// even where init showed one. For example, a row at position 3 marked first still has its
		// header hidden.
		if (!isGroup && !isRemove && position < 5) {
			TextView firstCharacter = (TextView) view.findViewById(getFirstCharacterResourceId());
			firstCharacter.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			// Created once and reused. It sorts by name, and when the list filter is ONLINE, it
			// limits results to online users.
			filter = new NameAdapterFilter(this) {

				@Override
				protected BaseModel.ICreator<UserItem> getModelCreator() {
					return UserItem.MODEL_CREATOR;
				}

				@Override
				public String getSortMethod() {
					return "getName";
				}

				@Override
				protected String getSelection() {
					// Read on every filtering run, so it reflects whatever contactFilter the
					// second constructor stored.
					return contactFilter == ContactsAbstractListView.Filter.ONLINE ? "isOnline = 1" : null;
				}
			};
		}
		return filter;
	}
}
