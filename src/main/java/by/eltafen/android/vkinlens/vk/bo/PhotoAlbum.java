/*
 * Represents a photo album that can be parcelled, cached and built from JSON. Album fields are
 * read from the underlying model, and preview image URLs and a selection flag are written into the
 * same JSON, so they travel with it. getID and getDate implement the cache model's identity and
 * timestamp from aid and updated. Preview URLs go in as comma-separated strings through addPrevUrl
 * and come back as a list from getUrlPreviews, which caches that list on its first successful
 * read.
 */
package by.eltafen.android.vkinlens.vk.bo;

import android.os.Parcel;
import android.os.Parcelable;

import by.eltafen.android.common.cache.annotation.Cache;
import by.eltafen.android.common.cache.model.AbtractCacheModelParcelable;
import by.eltafen.android.common.cache.model.ICacheModelParcelable;
import by.eltafen.android.common.http.json.BaseModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoAlbum extends AbtractCacheModelParcelable implements ICacheModelParcelable {

	private static final String CREATED = "created";
	private static final String TITLE = "title";
	private static final String AID = "aid";
	private static final String THUMB_ID = "thumb_id";
	private static final String THUMB_SRC = "thumb_src";
	private static final String SIZE = "size";
	private static final String OWNER_ID = "owner_id";
	private static final String PRIVACY = "privacy";
	private static final String COMMENT_PRIVACY = "comment_privacy";
	private static final String DESCRIPTION = "description";
	private static final String UPDATED = "updated";
	private static final String URL_PREVIEWS = "url_previews";
	private static final String IS_SELECTED = "is_selected";
	
	/**
	 * Filled once by getUrlPreviews; addPrevUrl writes only the JSON array, so URLs added after
	 * the first read do not appear in this list.
	 */
	private List<String> urlPreview;
	
	public Long getAid() {
		return getLong(AID);
	}

	public String getThumbId() {
		return getString(THUMB_ID);
	}

	public String getThumbSrc() {
		return getString(THUMB_SRC);
	}

	@Cache
	public String getOwnerId() {
		return getString(OWNER_ID);
	}
	
	public String getTitle() {
		return getString(TITLE);
	}
	
	public void setTitle(String value) {
		set(TITLE, value);
	}
	
	public String getDescription() {
		return getString(DESCRIPTION);
	}

	public String getCreated() {
		return getString(CREATED);
	}

	public Long getUpdated() {
		return getLong(UPDATED);
	}
	
	public Integer getSize() {
		return getInt(SIZE);
	}

	public Integer getPrivacy() {
		return getInt(PRIVACY);
	}
	
	public void setPrivacy(int value) {
		set(PRIVACY, value);
	}

	public Integer getCommentPrivacy() {
		return getInt(COMMENT_PRIVACY);
	}
	
	public void setCommentPrivacy(int value) {
		set(COMMENT_PRIVACY, value);
	}
	
	public PhotoAlbum() {
		super();
	}
	
	public PhotoAlbum(JSONObject object) {
		super(object);
	}
	
	public PhotoAlbum(Parcel parcel) {
		super(parcel);
	}
	
	public PhotoAlbum(String json) throws JSONException {
		super(json);
	}

    public void addPrevUrl(String p) {
        JSONArray array = getJSONArray(URL_PREVIEWS);
        // A missing array is created and stored before the loop adds to it.
        if(array == null){
            array = new JSONArray();
            set(URL_PREVIEWS,array);
        }
        // Example: "a.jpg,b.jpg" appends two entries; split drops trailing empty strings, so
        // "a.jpg," appends one, while ",a.jpg" appends an empty first entry.
        String[] split = p.split(",");
        for(String s:split){
            array.put(s);
        }
    }

	public List<String> getUrlPreviews(){
        if(urlPreview == null){
            JSONArray jsonArray = getJSONArray(URL_PREVIEWS);
            if(jsonArray == null){
                // Returns null rather than an empty list when no preview has been added, and
                // caches nothing in that case, so a later call checks again.
                return null;
            }
            urlPreview = new ArrayList<String>();
            for(int i = 0 ; i < jsonArray.length(); i++){
                try {
                    urlPreview.add(jsonArray.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
		return urlPreview;
	}

	@Cache
	@Override
	public long getID() {
		// Requires aid to be present, since the Long is unboxed to a primitive long.
		return getAid();
	}
	
	@Cache
	@Override
	public long getDate() {
		Long updatedValue = getUpdated();
		// Example: an updated value of 1500 yields 1500; with no updated value the current time in
		// milliseconds is returned, so the date differs from call to call.
		return updatedValue == null ? System.currentTimeMillis() : updatedValue;
	}

    public void setSelected(boolean selected) {
        set(IS_SELECTED,selected);
    }

    public boolean isSelected(){
        Boolean aBoolean = getBoolean(IS_SELECTED);
        // An absent flag reads as false, so albums start out unselected.
        return aBoolean == null ? false : aBoolean;
    }

	public static final Parcelable.Creator<PhotoAlbum> CREATOR = new Parcelable.Creator<PhotoAlbum>() {
		public PhotoAlbum createFromParcel(Parcel parcel) {
			return new PhotoAlbum(parcel);
		}

		public PhotoAlbum[] newArray(int size) {
			return new PhotoAlbum[size];
		}
	};
	
	public static BaseModel.ICreator<PhotoAlbum> MODEL_CREATOR = new BaseModel.ICreator<PhotoAlbum>() {
		public PhotoAlbum create(JSONObject jsonObject) {
			return new PhotoAlbum(jsonObject);
		}
	};
}
