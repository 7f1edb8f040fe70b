/*
 * Represents one comment read from JSON: cid, author id, date and message are looked up on demand
 * in the BaseModel data. A formatted Spanned version of the text is kept beside the data and set
 * separately by callers. Equality and hashing follow cid, so collections treat two copies of the
 * same comment as one.
 */
package by.eltafen.android.vkinlens.vk.bo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spanned;

import by.eltafen.android.common.http.json.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment extends BaseModel{
	
	/**
	 * Held in a plain field rather than through set(), so it stays outside the model's JSON data.
	 */
	private Spanned spanned;

	public Spanned getSpanned() {
		return spanned;
	}

	public void setSpanned(Spanned spanned) {
		this.spanned = spanned;
	}

	private static final String FROM_ID = "from_id";
	private static final String DATE = "date";
	private static final String MESSAGE = "message";
	private static final String CID = "cid";
	
	public Comment() {
		super();
	}
	
	public Comment(JSONObject object) {
		super(object);
	}
	
	public Comment(Parcel parcel) {
		super(parcel);
	}
	
	public Comment(String json) throws JSONException {
		super(json);
	}
	
	public Long getCid() {
		return getLong(CID);
	}
	
	public Long getFromId() {
		return getLong(FROM_ID);
	}
	
	public Long getDate() {
		return getLong(DATE);
	}

	public String getMessage() {
		return getString(MESSAGE);
	}
	
	public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
		public Comment createFromParcel(Parcel parcel) {
			return new Comment(parcel);
		}

		public Comment[] newArray(int size) {
			return new Comment[size];
		}
	};
	
	public static ICreator<Comment> MODEL_CREATOR = new ICreator<Comment>() {
		public Comment create(JSONObject jsonObject) {
			return new Comment(jsonObject);
		}
	};
	
	/**
	 * Equality uses cid alone; a comment without a cid equals only itself, and hashCode matches.
	 */
	@Override
	public boolean equals(Object o) {
		// && binds tighter than ||, so the cast runs only after instanceof and a non-null own cid
		// have both been checked.
		return o == this || o instanceof Comment && getCid() != null && getCid().equals(((Comment)o).getCid());
	}

	@Override
	public int hashCode() {
		return getCid() == null ? super.hashCode() : getCid().hashCode();
	}
}
