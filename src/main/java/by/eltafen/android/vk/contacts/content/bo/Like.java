/*
 * Wraps a likes JSON object: the total count, whether the current user liked the item, and the
 * can_like and can_publish flags. All of these are read and written as integers.
 */
package by.eltafen.android.vk.contacts.content.bo;

import android.os.Parcel;
import android.os.Parcelable;

import by.eltafen.android.common.http.json.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

public class Like extends BaseModel {

	private static final String COUNT = "count";
	private static final String USER_LIKES = "user_likes";
	private static final String CAN_LIKE = "can_like";
	private static final String CAN_PUBLISH = "can_publish";

	public Like() {
		super();
	}

	public Like(JSONObject pJSONObject) {
		super(pJSONObject);
	}

	public Like(Parcel pSource) {
		super(pSource);
	}

	public Like(String pJsonString) throws JSONException {
		super(pJsonString);
	}

	public Integer getCount() {
		Integer count = getInt(COUNT);
		// An absent count reads as 0, unlike the other getters here, which return null when their
		// key is absent.
		return count == null ? 0 :  count.intValue();
	}

	public void setCount(int count) {
		set(COUNT, count);
	}

	/**
	 * Takes a primitive int, so this setter always stores a number and cannot clear the key.
	 */
	public void setUserLikes(int userLikes) {
		set(USER_LIKES, userLikes);
	}

	public Integer getUserLikes() {
		return getInt(USER_LIKES);
	}
	
	public Integer getCanLike() {
		return getInt(CAN_LIKE);
	}
	
	public Integer getCanPublish() {
		return getInt(CAN_PUBLISH);
	}

	public static BaseModel.ICreator<Like> MODEL_CREATOR = new BaseModel.ICreator<Like>() {
		@Override
		public Like create(JSONObject pJSONObject) {
			return new Like(pJSONObject);
		}
	};

	public static final Parcelable.Creator<Like> CREATOR = new Parcelable.Creator<Like>() {
		@Override
		public Like[] newArray(int size) {
			return new Like[size];
		}

		@Override
		public Like createFromParcel(Parcel source) {
			return new Like(source);
		}
	};

}
