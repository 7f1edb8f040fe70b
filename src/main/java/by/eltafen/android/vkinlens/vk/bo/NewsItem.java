/*
 * Models one news-feed entry, either a post or a photo entry, with its source, date, likes,
 * comments and either a photo list or a single attachment. Nested objects (attachment, user,
 * likes) are rebuilt from their JSON through their MODEL_CREATORs on each getter call, while the
 * attachment photo list is cached in a field. getLikeObjectId combines getType, getPhotos and
 * getAttachment to pick the id a like should target.
 */
package by.eltafen.android.vkinlens.vk.bo;

import android.os.Parcel;
import android.os.Parcelable;

import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.vk.contacts.content.bo.UserItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsItem extends BaseModel {

	private static final String POST_ID = "post_id";
	private static final String COPY_OWNER_ID = "copy_owner_id";
	private static final String TYPE = "type";
	private static final String PHOTOS = "photos";
	private static final String LIKES = "likes";
	private static final String COMMENTS = "comments";
    private static final String ATTACHMENT = "attachment";
	private static final String USER = "user";
	private static final String DATE = "date";
	private static final String SOURCE_ID = "source_id";
	
	/**
	 * Built from the attachment the first time getPhotos runs for a non-"photo" item; later
	 * changes to the attachment JSON are not reflected.
	 */
	private List<PhotoItem> attchPhoto;
	
	public NewsItem() {
		super();
	}

	public NewsItem(JSONObject object) {
		super(object);
	}

	public NewsItem(Parcel parcel) {
		super(parcel);
	}

	public NewsItem(String json) throws JSONException {
		super(json);
	}

	public Long getDate() {
		return getLong(DATE);
	}
	
	public Long getSourceId() {
		return getLong(SOURCE_ID);		
	}
	
	public Long getPostId() {
		return getLong(POST_ID);
	}
	
	/**
	 * Picks the id to like: the post id for posts, or else the pid of the first photo; null when
	 * there are no photos and no attachment.
	 */
	public Long getLikeObjectId() {
		// Example: type "post" with post_id 77 gives 77; type "photo" whose photos list starts
		// with pid 12 gives 12.
		if (getType().equals("post")) {
			return getPostId();
		} else {
			List<PhotoItem> photos = getPhotos();
			if (photos != null) {
				// Only the first photo is used, even when there are several.
				return photos.get(0).getPid();
			} else {
                // Reached only for "photo" items whose parsed list is null, because for other
                // types a non-null attachment would already have made getPhotos return a list.
                if(getAttachment() != null) {
                    return getAttachment().getPhoto().getPid();
                }
                return null;
			}
		}
	}

    public Long getCopyOwnerId() {
        return getLong(COPY_OWNER_ID);
    }
    
    public String getType() {
        return getString(TYPE);
    }

    public Attachment getAttachment() {
        JSONObject jsonObject = getJSONObject(ATTACHMENT);
		// Returns null when the key is absent, so callers can test for an attachment without
		// catching anything.
		return jsonObject == null ? null : Attachment.MODEL_CREATOR.create(jsonObject);
    }
    
    public List<PhotoItem> getPhotos() {
    	// For "photo" items the list is parsed starting at index 1; for other types the attachment
    	// photo is wrapped in a one-element list and cached, or null is returned when there is no
    	// attachment.
    	if (getType().equals("photo")) {
    		return getListModel(1, PHOTOS, PhotoItem.MODEL_CREATOR);
    	} else {
            // getAttachment builds a fresh Attachment on each call, so it runs twice on the first
            // fill; with no attachment the field stays null and this check repeats on every call.
            if (attchPhoto == null && getAttachment() != null) {
                attchPhoto = new ArrayList<PhotoItem>();
                attchPhoto.add(getAttachment().getPhoto());
            }
			return attchPhoto;
    	}
    }
	
	public void setUser(UserItem userItem) {
		set(USER, userItem);
	}
	
	public UserItem getUser() {
		JSONObject jsonObject = getJSONObject(USER);
		return jsonObject == null ? null : UserItem.MODEL_CREATOR.create(jsonObject);
	}


	public int getLikeCount() {
		JSONObject jsonObject = getJSONObject(LIKES);
		// Like.getCount already maps a missing count to 0, so a missing likes object and a missing
		// count both yield 0.
		return jsonObject == null ? 0 : Like.MODEL_CREATOR.create(jsonObject).getCount();
	}

    public Like getLikes() {
        JSONObject jsonObject = getJSONObject(LIKES);
        return jsonObject == null ? null : Like.MODEL_CREATOR.create(jsonObject);
    }

    public void setLikes(Like like) {
    }


    public int getCommentCount() {
		JSONObject jsonObject = getJSONObject(COMMENTS);
        if(jsonObject != null) {
            // getInt throws JSONException when "count" is missing or not numeric; the exception is
            // swallowed and 0 is returned, e.g. {"can_post":1} gives 0.
            try {
                return jsonObject.getInt("count");
            } catch (JSONException e) {

            }
        }
        return  0;
	}

	public static final Parcelable.Creator<NewsItem> CREATOR = new Parcelable.Creator<NewsItem>() {
		public NewsItem createFromParcel(Parcel parcel) {
			return new NewsItem(parcel);
		}

		public NewsItem[] newArray(int size) {
			return new NewsItem[size];
		}
	};

	public static ICreator<NewsItem> MODEL_CREATOR = new ICreator<NewsItem>() {
		public NewsItem create(JSONObject jsonObject) {
			return new NewsItem(jsonObject);
		}
	};
}
