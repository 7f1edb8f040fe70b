/*
 * Extends a message with a notification flag and a title, both kept in the same JSON object as the
 * message fields. Its own CREATOR and MODEL_CREATOR make parcels and JSON reads produce
 * NotifyMessage instances, and it re-declares the cached getters so @Cache sits on this subclass's
 * methods too.
 */
package by.eltafen.android.vk.contacts.content.bo;

import android.os.Parcel;
import android.os.Parcelable;

import by.eltafen.android.common.cache.annotation.Cache;
import by.eltafen.android.common.cache.model.ICacheModel;
import by.eltafen.android.common.http.json.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyMessage extends Message implements ICacheModel {
	
	private static final String IS_NOTIFY = "is_notify";
	private static final String TITLE = "title";
	
	public NotifyMessage() {
		
	}
	
	public NotifyMessage(JSONObject jsonObject) {
		super(jsonObject);
	}

	public NotifyMessage(Parcel source) {
		super(source);
	}
	
	public NotifyMessage(String json) throws JSONException {
		super(json);
	}
	
	/**
	 * Returns the raw is_notify value, or 0 when missing; setNotify writes only 1 or 0.
	 */
	@Cache
	public int isNotify() {
		Integer result = getInt(IS_NOTIFY);
		if (result == null) {
			return 0;
		}
		return result;
	}
	
	public void setNotify(boolean isNotify) {
		set(IS_NOTIFY,isNotify ? 1 : 0);
	}
	
	@Override
	public long getID() {
		return super.getMid();
	}
	
	@Override
	public String getJson() {
		return getJSONObject().toString();
	}
	
	public static final Parcelable.Creator<NotifyMessage> CREATOR = new Parcelable.Creator<NotifyMessage>() {

		@Override
		public NotifyMessage createFromParcel(Parcel source) {
			return new NotifyMessage(source);
		}

		@Override
		public NotifyMessage[] newArray(int size) {
			return new NotifyMessage[size];
		}
	};
	
	public static BaseModel.ICreator<NotifyMessage> MODEL_CREATOR = new BaseModel.ICreator<NotifyMessage>() {

		@Override
		public NotifyMessage create(JSONObject jsonObject) {
			return new NotifyMessage(jsonObject);
		}
	};

	@Override
	@Cache
	public String getCacheChat() {
		return super.getCacheChat();
	}
	
	@Override
	@Cache
	public long getDate() {
		return super.getDate();
	}
	
	public String getTitle() {
		return getString(TITLE);
	}
	
}
