/*
 * Reads the like summary of an item: total count, whether the current user liked it, and whether
 * liking and publishing are permitted. Count and user_likes also have setters, which change only
 * this object's JSON.
 */
package by.eltafen.android.vkinlens.vk.bo;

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

	public Like(JSONObject object) {
		super(object);
	}

	public Like(Parcel parcel) {
		super(parcel);
	}

	public Like(String json) throws JSONException {
		super(json);
	}

	/**
	 * A missing count is reported as 0, so callers such as NewsItem.getLikeCount can unbox the
	 * result without a null check.
	 */
	public Integer getCount() {
		Integer count = getInt(COUNT);
		if (count == null) {
			count = 0;
		}
		return count;
	}
	
	public void setCount(int count) {
		set(COUNT, count);
	}
	
	public void setUserLikes(int v) {
		set(USER_LIKES, v);
	}

	/**
	 * Unlike getCount, this supplies no default and may return null when user_likes is absent.
	 */
	public Integer getUserLikes() {
		return getInt(USER_LIKES);
	}

	public Integer getCanLike() {
		return getInt(CAN_LIKE);
	}

	public Integer getCanPublish() {
		return getInt(CAN_PUBLISH);
	}


	public static final Parcelable.Creator<Like> CREATOR = new Parcelable.Creator<Like>() {
		public Like createFromParcel(Parcel parcel) {
			return new Like(parcel);
		}

		public Like[] newArray(int size) {
			return new Like[size];
		}
	};

	public static ICreator<Like> MODEL_CREATOR = new ICreator<Like>() {
		public Like create(JSONObject jsonObject) {
			return new Like(jsonObject);
		}
	};

}
