/*
 * A user item extended with data from a local contact. The contact name and phones sit under
 * upper-case keys in the same JSON as the inherited user fields, and the uid can be set directly.
 * A photo address is derived from that uid. Search keywords and the first character come from the
 * contact name rather than only the user name.
 */
package by.eltafen.android.vk.contacts.content.bo;

import android.os.Parcel;
import android.os.Parcelable;

import by.eltafen.android.common.cache.annotation.Cache;
import by.eltafen.android.common.cache.model.ICacheModel;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUserItem extends UserItem implements ICacheModel {

    private static final String CONTACT_PHONES = "CONTACT_PHONES";
	private static final String CONTACT_NAME = "CONTACT_NAME";
	private static final String CONTACT_PHOTO_URI = "CONTACT_PHOTO_URI";
	public static final String CONTACT_PHOTO_PREFIX = "http://contact.photo.com/?id=";

	public ContactUserItem() {
		super();
	}
	
	public ContactUserItem(JSONObject pJSONObject) {
		super(pJSONObject);
	}

    public ContactUserItem(Parcel pSource) {
        super(pSource);
    }

    public ContactUserItem(String pJsonString) throws JSONException {
        super(pJsonString);
    }

    @Cache
    public String getContactName() {
        return getString(CONTACT_NAME);
    }

    @Override
    @Cache
    public String getSearchKeywords() {
        // The contact name and the user name are joined by one space before transliteration; an
        // absent contact name enters the string as the text null.
        return StringUtil.translit(getString(CONTACT_NAME) + " " + getName());
    }

    public void setContactName(String contactName) {
        set(CONTACT_NAME, contactName);
    }

    public String getContactPhones() {
        return getString(CONTACT_PHONES);
    }

    public void setContactPhones(String contactPhones) {
        set(CONTACT_PHONES, contactPhones);
    }

    public String getContactPhoto() {
        // The uid is negated before being appended, so a uid of -12 yields the prefix followed by
        // 12, while a positive uid puts a minus sign in the text.
        return CONTACT_PHOTO_PREFIX + -getUid();
    }

    /**
     * Stores the value under the key uid, which getContactPhoto reads back through getUid and
     * negates.
     */
    public void setUid(Long uid) {
        set("uid", uid);
    }

    @Override
	public String getFirstCharacter() {
		// Takes the first character of the contact name, so the contact name must be set and
		// non-empty before this is called.
		return getContactName().substring(0, 1);
	}

	public static final Parcelable.Creator<ContactUserItem> CREATOR = new Parcelable.Creator<ContactUserItem>() {
		@Override
		public ContactUserItem[] newArray(int size) {
			return new ContactUserItem[size];
		}

		@Override
		public ContactUserItem createFromParcel(Parcel source) {
			return new ContactUserItem(source);
		}
	};

	public static BaseModel.ICreator<ContactUserItem> MODEL_CREATOR = new BaseModel.ICreator<ContactUserItem>() {
		@Override
		public ContactUserItem create(JSONObject pJSONObject) {
			return new ContactUserItem(pJSONObject);
		}
	};

}
