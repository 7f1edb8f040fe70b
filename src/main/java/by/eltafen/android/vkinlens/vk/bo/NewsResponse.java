/*
 * Top-level result of a news-feed request: a "profiles" array parsed into UserItems and an "items"
 * array parsed into NewsItems. Each list is built on request through getListModel with the element
 * type's MODEL_CREATOR. This class keeps no parsed copies, so each getter calls getListModel
 * again.
 */
package by.eltafen.android.vkinlens.vk.bo;

import android.os.Parcel;
import android.os.Parcelable;

import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.vk.contacts.content.bo.UserItem;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsResponse extends BaseModel{

	private static final String PROFILES = "profiles";
	private static final String ITEMS = "items";
	
	public List<UserItem> getProfiles() {
		return getListModel(PROFILES, UserItem.MODEL_CREATOR);
	}
	
	public List<NewsItem> getItems() {
		return getListModel(ITEMS, NewsItem.MODEL_CREATOR);
	}
	
	/**
	 * The offset is the position where parsing begins in the items array; NewsItem.getPhotos
	 * passes 1 in the same way.
	 */
	public List<NewsItem> getItems(int offset) {
		return getListModel(offset, ITEMS, NewsItem.MODEL_CREATOR);
	}
	
	public NewsResponse() {
		super();
	}
	
	public NewsResponse(JSONObject object) {
		super(object);
	}
	
	public NewsResponse(Parcel parcel) {
		super(parcel);
	}
	
	public NewsResponse(String json) throws JSONException {
		super(json);
	}
	
	public static final Parcelable.Creator<NewsResponse> CREATOR = new Parcelable.Creator<NewsResponse>() {
		public NewsResponse createFromParcel(Parcel parcel) {
			return new NewsResponse(parcel);
		}

		public NewsResponse[] newArray(int size) {
			return new NewsResponse[size];
		}
	};
	
	public static ICreator<NewsResponse> MODEL_CREATOR = new ICreator<NewsResponse>() {
		public NewsResponse create(JSONObject jsonObject) {
			return new NewsResponse(jsonObject);
		}
	};
}
