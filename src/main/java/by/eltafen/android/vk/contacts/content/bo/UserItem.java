/*
 * Models a user over a JSON object: uid, names, photos, phone, screen name, online state and flags
 * for requests, search results and the first entry. As a cache model it is keyed by uid, dated
 * with the current time and serialized as its JSON text; as a name-and-image source it offers
 * getName and getImage. Friend-adding progress, group name and a current-user flag are plain
 * fields outside the JSON. Users sort by full name and compare equal by uid.
 */
package by.eltafen.android.vk.contacts.content.bo;

import android.os.Parcel;
import android.os.Parcelable;

import by.eltafen.android.common.cache.annotation.Cache;
import by.eltafen.android.common.cache.model.AbtractCacheModelParcelable;
import by.eltafen.android.common.cache.model.ICacheModel;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UserItem extends AbtractCacheModelParcelable implements Comparable<UserItem>, ICacheModel,INameImage {

    private static final String AUDIO_COUNT = "audio_count";

    private static final String IS_SEARCH_RESULT = "is_search_result";

    protected static final String UID = "uid";
	
	private static final String PHONE = "phone";
	private static final String IS_FIRST = "is_first";
	private static final String LAST_NAME = "last_name";
	private static final String FIRST_NAME = "first_name";
	private static final String PHOTO_BIG = "photo_big";
	private static final String PHOTO_MEDIUM_REC = "photo_medium_rec";
	private static final String PHOTO = "photo";
	private static final String ONLINE = "online";
	private static final String SCREEN_NAME = "screen_name";
	private static final String IS_REQUEST = "is_request";

	private boolean isStartToAddToFriend = false;
	private boolean isAddedToFriend = false;
	
	private String groupName;
	
	private boolean isCurrent = false;
	
	public Long getUid() {
		return getLong(UID);
	}	
	
	public Boolean getFirst() {
		Boolean result = getBoolean(IS_FIRST);
		if (result == null) {
			result = false;
		}
		return result;
	}

	public void setFirst(Boolean isFirst) {
		set(IS_FIRST, isFirst);
	}	
	
	public String getFirstCharacter() {
		return getFirstName().substring(0, 1);
	}
	
	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String grName) {
		this.groupName = grName;
	}
	
	public String getFirstName() {
		return getString(FIRST_NAME);
	}
	
	public String getLastName() {
		return getString(LAST_NAME);
	}
	
	public String getPhone() {
		return getString(PHONE);
	}
	
	public String getPhoto() {
		return getString(PHOTO);
	}
	
	public String getPhotoBig() {
		return getString(PHOTO_BIG);
	}
	
	public String getScreenName() {
		return getString(SCREEN_NAME);
	}
	
	public String getPhotoMediumRec() {
		return getString(PHOTO_MEDIUM_REC);
	}
	
	/**
	 * True only for the value 1; 0, any other number or a missing key give false.
	 */
	public Boolean getOnline() {
		Integer online = getInt(ONLINE);
		if (online==null) {
			return false;
		} else if (online==1) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the stored online value as is, 0 when missing; setOnline writes only 1 or 0.
	 */
	@Cache
	public int isOnline() {
		Integer online = getInt(ONLINE);
		if (online==null) {
			return 0;
		} else {
			return online.intValue();
		}
	}
	
	public void setOnline(boolean isOnline) {
		if (isOnline) {
			set(ONLINE, 1);
		} else {
			set(ONLINE, 0);
		}
	}
	
	public boolean isRequest() {
		Boolean request = getBoolean(IS_REQUEST);
		return request == null ? false : request;
	}	
	
	public void setRequest(boolean request) {
		set(IS_REQUEST, request);
	}
	
	public boolean isSearchResult() {
		Boolean searchResult = getBoolean(IS_SEARCH_RESULT);
		return searchResult == null ? false : searchResult;
	}

    public void setSearchResult(boolean searchResult) {
        set(IS_SEARCH_RESULT, searchResult);
    }
	
	public UserItem() {
		
	}
	
	public UserItem(Parcel source) {
		super(source);
	}
	
	public UserItem(String json) throws JSONException {
		super(json);
	}
	
	public UserItem(JSONObject jsonObject) {
		super(jsonObject);
	}
	
	/**
	 * Tracks an add-to-friend action in progress; setAddedToFriend marks it complete, read back
	 * through isCompleteAction.
	 */
	public boolean isStartToAction() {
		return isStartToAddToFriend;
	}

	public void setStartToAction(boolean isInProgressToAddToFriend) {
		this.isStartToAddToFriend = isInProgressToAddToFriend;
	}
	
	public boolean isCompleteAction() {
		return isAddedToFriend;
	}

	public void setAddedToFriend(boolean isAddedToFriend) {
		this.isAddedToFriend = isAddedToFriend;
	}
	
	/**
	 * Search keywords are the full name passed through StringUtil.translit.
	 */
	@Cache
	public String getSearchKeywords() {
		return StringUtil.translit(getName());
	}
	
	/**
	 * Joins first and last name with one space; Java string concatenation turns a missing part
	 * into the text "null".
	 */
	@Cache
	public String getName() {
		return getFirstName() + " " + getLastName();
	}
	
	/**
	 * Sorts by full name with String.compareTo, which compares character codes and so is
	 * case-sensitive.
	 */
	@Override
	public int compareTo(UserItem another) {
		return this.getName().compareTo(another.getName());
	}
	
	@Override
	public long getID() {
		return getUid();
	}
	
	/**
	 * Returns the current time at each call, so the cache date is whenever it is asked for rather
	 * than a stored value.
	 */
	@Override
	public long getDate() {
		return System.currentTimeMillis();
	}
	
	@Override
	public String getJson() {
		return getJSONObject().toString();
	}
	
	@Override
	public String toString() {
		return getName();
	}
	
	/**
	 * Users with the same uid are equal whatever their other fields hold.
	 */
	@Override
	public boolean equals(Object obj) {
		return this.getUid().equals(((UserItem)obj).getUid());
	}
	
	public void setCurrent(boolean isCurrent) {
		this.isCurrent = isCurrent;
	}
	
	public boolean getCurrent() {
		return isCurrent;
	}

    public void setAudioCount(Long audioCount) {
        set(AUDIO_COUNT, audioCount);
    }

    /**
     * A missing audio_count reads as 0.
     */
    @Cache
    public Long getAudioCount() {
        Long result = getLong(AUDIO_COUNT);
        if (result == null) {
            result = 0L;
        }
        return result;
    }

    /**
     * The image for name-and-image display is the photo_medium_rec URL.
     */
    @Override
    public String getImage() {
        return getPhotoMediumRec();
    }

    public static final Parcelable.Creator<UserItem> CREATOR = new Parcelable.Creator<UserItem>() {
		
		@Override
		public UserItem createFromParcel(Parcel source) {
			return new UserItem(source);
		}

		@Override
		public UserItem[] newArray(int size) {
			return new UserItem[size];
		}
	};
	
	public static BaseModel.ICreator<UserItem> MODEL_CREATOR = new BaseModel.ICreator<UserItem>() {

		@Override
		public UserItem create(JSONObject jsonObject) {
			return new UserItem(jsonObject);
		}
	};
	
}
