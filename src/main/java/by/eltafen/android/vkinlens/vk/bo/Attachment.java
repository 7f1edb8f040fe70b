/*
 * Wraps one attachment JSON object from a news item and exposes its type string and its embedded
 * "photo" object as a PhotoItem. CREATOR rebuilds it from a Parcel and MODEL_CREATOR from a
 * JSONObject, both by delegating to the BaseModel constructors.
 */
package by.eltafen.android.vkinlens.vk.bo;

import android.os.Parcel;
import android.os.Parcelable;

import by.eltafen.android.common.http.json.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

public class Attachment extends BaseModel {

	private static final String PHOTO = "photo";
	private static final String TYPE = "type";

	public Attachment() {
		super();
	}

	public Attachment(JSONObject object) {
		super(object);
	}

	public Attachment(Parcel parcel) {
		super(parcel);
	}

	public Attachment(String json) throws JSONException {
		super(json);
	}

	public String getType() {
		return getString(TYPE);
	}

	/**
	 * A new PhotoItem is built from the "photo" object on every call; nothing is cached.
	 */
	public PhotoItem getPhoto() {
		return PhotoItem.MODEL_CREATOR.create(getJSONObject(PHOTO));
	}

	public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
		public Attachment createFromParcel(Parcel parcel) {
			return new Attachment(parcel);
		}

		public Attachment[] newArray(int size) {
			return new Attachment[size];
		}
	};

	public static ICreator<Attachment> MODEL_CREATOR = new ICreator<Attachment>() {
		public Attachment create(JSONObject jsonObject) {
			return new Attachment(jsonObject);
		}
	};

}
