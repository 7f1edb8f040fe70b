/*
 * Wraps one document entry in JSON, exposing the owner, title, url and access key as read from
 * their keys. It also judges from the title's file extension whether the document is an image.
 * Attachment builds these through MODEL_CREATOR, and CREATOR restores them from a Parcel.
 */
package by.eltafen.android.vk.contacts.content.bo;

import android.os.Parcel;
import android.os.Parcelable;

import by.eltafen.android.common.http.json.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

public class Doc extends BaseModel {

    private static final String OWNER_ID = "owner_id";
    private static final String TITLE = "title";
    private static final String URL = "url";
    private static final String ACCESS_KEY = "access_key";

    public Doc() {
        super();
    }

    public Doc(JSONObject pJSONObject) {
        super(pJSONObject);
    }

    public Doc(Parcel pSource) {
        super(pSource);
    }

    public Doc(String pJsonString) throws JSONException {
        super(pJsonString);

    }

    public Long getOwnerId() {
        return getLong(OWNER_ID);
    }

    public String getTitle() {
        return getString(TITLE);
    }

    public String getUrl() {
        return getString(URL);
    }

    public String getAccessKey() {
        return getString(ACCESS_KEY);
    }

    /**
     * Only all-lowercase or all-uppercase .jpg, .png and .jpeg endings match, so "cat.PNG" counts
     * as a photo while "cat.Png" and a null title do not. The check looks at the title, not the
     * url.
     */
    public boolean isPhoto() {
        String title = getTitle();
        if (title != null) {
            if (title.endsWith(".jpg") || title.endsWith(".JPG")) {
                return true;
            }
            if (title.endsWith(".png") || title.endsWith(".PNG")) {
                return true;
            }
            if (title.endsWith(".jpeg") || title.endsWith(".JPEG")) {
                return true;
            }
        }
        return false;
    }

    public static BaseModel.ICreator<Doc> MODEL_CREATOR = new BaseModel.ICreator<Doc>() {
		@Override
		public Doc create(JSONObject pJSONObject) {
			return new Doc(pJSONObject);
		}
	};

	public static final Parcelable.Creator<Doc> CREATOR = new Parcelable.Creator<Doc>() {
		@Override
		public Doc[] newArray(int size) {
			return new Doc[size];
		}

		@Override
		public Doc createFromParcel(Parcel source) {
			return new Doc(source);
		}
	};
}
