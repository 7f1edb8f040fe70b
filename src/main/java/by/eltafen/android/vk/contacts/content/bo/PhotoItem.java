/*
 * Models a photo over a JSON object: ids, image URLs in several sizes, dimensions, caption,
 * creation time, likes, comment count and an attached user. Layout parameters for list and grid
 * display are computed on the first call and kept in fields, as is a comments-visible flag, all
 * outside the JSON. Likes may arrive as a likes object or as a plain is_liked flag, and isLiked
 * reconciles the two. Missing counts and booleans read as 0 or false.
 */
package by.eltafen.android.vk.contacts.content.bo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.widget.LinearLayout;

import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoItem extends BaseModel {

	private static final String IS_LIKED = "is_liked";

	private static final String SHORT_COMMENTS = "short_comments";

	private static final String COMMENT_COUNT = "comment_count";

	private static final String CREATED = "created";

	private static final String LIKES = "likes";

	private static final String COMMENTS_CLOSED = "comments_closed";

	private static final String FIRST_FOR_CURRENT_USER = "firstForCurrentUser";

	private static final String WIDTH = "width";

	private static final String HEIGHT = "height";

	private static final String TEXT = "text";

	private static final String SRC_XXBIG = "src_xxbig";

	private static final String SRC_XBIG = "src_xbig";

	private static final String SRC_BIG = "src_big";

	private static final String SRC_SMALL = "src_small";

	private static final String SRC = "src";

	private static final String OWNER_ID = "owner_id";

	private static final String AID = "aid";

	private static final String PID = "pid";

	private static final String USER = "user";

	private static final String CREATED_AS_STRING = "created_as_string";

	/**
	 * UI state for whether this photo's comments are shown; it is not stored in the JSON.
	 */
	private boolean isCommentsVisible = false;

	/**
	 * Cached by getListLayoutParams and getGridLayoutParams; null until the first call.
	 */
	private LinearLayout.LayoutParams listLayoutParams;

	private LinearLayout.LayoutParams gridLayoutParams;
	
	public Boolean isCommentsClosed() {
		Boolean result = getBoolean(COMMENTS_CLOSED);
		if (result == null) {
			result = false;
		}
		return result;
	}

	public void setCommentsClosed(Boolean commentsClosed) {
		set(COMMENTS_CLOSED, commentsClosed);
	}
	
	/**
	 * Keeps the photo's aspect ratio at the given width, with height = listViewWidth / width *
	 * height, so a 640x480 photo in a 480-pixel list gets 480x360. Without a stored width it is
	 * square. The result is cached, so later calls return the first size whatever width they pass.
	 */
	public LinearLayout.LayoutParams getListLayoutParams(int listViewWidth) {
		if (listLayoutParams == null) {
			if (getWidth() == null) {
				listLayoutParams = new LinearLayout.LayoutParams(listViewWidth, listViewWidth);
			} else {
				listLayoutParams = new LinearLayout.LayoutParams(listViewWidth, new Double((Double.valueOf(listViewWidth)/getWidth())*getHeight()).intValue());
			}
		}
		return listLayoutParams;
	}

	/**
	 * Gives a square of listViewWidth on both sides in either branch, cached on the first call
	 * like the list parameters.
	 */
	public LinearLayout.LayoutParams getGridLayoutParams(int listViewWidth) {
		if (gridLayoutParams == null) {
			if (getWidth() == null) {
				gridLayoutParams = new LinearLayout.LayoutParams(listViewWidth, listViewWidth);
			} else {
				gridLayoutParams = new LinearLayout.LayoutParams(listViewWidth, listViewWidth);
			}
		}
		return gridLayoutParams;
	}

	
	
	/**
	 * Builds a Like from the likes object only to read its count; 0 when no likes object is
	 * stored.
	 */
	public int getLikeCount() {
        JSONObject object = getJSONObject(LIKES);
        return object == null ? 0 : Like.MODEL_CREATOR.create(object).getCount();
    }

    public int getCommentCount() {
        Integer result = getInt(COMMENT_COUNT);
        return result == null ? 0 : result;
    }

    public void setCommentCount(int commentCount) {
        set(COMMENT_COUNT, commentCount);
    }

    /**
     * The key may hold HTML text from the JSON, parsed into a Spanned on each call, or a Spanned
     * stored by setShortComments, returned as is.
     */
    public Spanned getShortComments() {
        Object shortComments = get(SHORT_COMMENTS);
        return shortComments instanceof String ? Html.fromHtml((String) shortComments) : (Spanned) shortComments;
    }

    public void setShortComments(Spanned shortComments) {
        set(SHORT_COMMENTS, shortComments);
    }
    
    public Like getLikes() {
        JSONObject jsonObject = getJSONObject(LIKES);
        return jsonObject == null ? null : Like.MODEL_CREATOR.create(jsonObject);
    }

    public void setLikes(Like like) {
        setLikes(like.getJSONObject());
    }

    /**
     * Logs the incoming object at debug level under the tag "pi" before storing it.
     */
    public void setLikes(JSONObject like) {
    	Log.d("pi",like);
        set(LIKES, like);
    }
    
    public void setIsLiked(boolean isLiked) {
    	set(IS_LIKED, isLiked);
    }
    
    /**
     * A likes object wins: the photo is liked when its user_likes is 1. Only without one does
     * is_liked count, and a missing flag means not liked.
     */
    public boolean isLiked() {
        boolean isLiked = false;
        Like like = getLikes();
        if (like == null) {
            Boolean isLikedResult = getBoolean(IS_LIKED);
            if (isLikedResult != null) {
                isLiked = isLikedResult;
            }
        } else {
            isLiked = like.getUserLikes() == 1;
        }
        return isLiked;
    }

	public void setFirstForCurrentUser(Boolean firstForCurrentUser) {
		set(FIRST_FOR_CURRENT_USER, firstForCurrentUser);
	}
	
	public Boolean getFirstForCurrentUser() {
		Boolean result = getBoolean(FIRST_FOR_CURRENT_USER);
		if (result == null) {
			result = false;
		}
		return result;
	}

	public Integer getWidth() {
		return getInt(WIDTH);
	}

	public Integer getHeight() {
		return getInt(HEIGHT);
	}
	
	public Long getCreated() {
		return getLong(CREATED);
	}
	
	public void setCreated(Long date) {
		set(CREATED, date);
	}
	
	public String getCreatedAsString() {
		return getString(CREATED_AS_STRING);
	}
	
	public void setCreatedAsString(String date) {
		set(CREATED_AS_STRING, date);
	}
	
	public Long getPid() {
		return getLong(PID);
	}
	
	public Long getAid() {
		return getLong(AID);
	}
	
	public Long getOwnerId() {
		return getLong(OWNER_ID);
	}
	
	public String getSrc() {
		return getString(SRC);
	}
	
	public String getSrcBig() {
		return getString(SRC_BIG);
	}
	
	public String getSrcSmall() {
		return getString(SRC_SMALL);
	}
	
	public String getSrcXBig() {
		return getString(SRC_XBIG);
	}
	
	public String getSrcXXBig() {
		return getString(SRC_XXBIG);
	}
	
	public String getText() {
		return getString(TEXT);
	}
		
	public PhotoItem() {
	}

	public PhotoItem(JSONObject jsonObject) {
		super(jsonObject);
	}

	public PhotoItem(Parcel source) {
		super(source);
	}

	/**
	 * Used by Android to rebuild a PhotoItem from a Parcel.
	 */
	public static final Parcelable.Creator<PhotoItem> CREATOR = new Parcelable.Creator<PhotoItem>() {
		
		@Override
		public PhotoItem createFromParcel(Parcel source) {
			return new PhotoItem(source);
		}

		@Override
		public PhotoItem[] newArray(int size) {
			return new PhotoItem[size];
		}
	};
	
	/**
	 * Wraps a JSON object as a PhotoItem for model readers that take an ICreator.
	 */
	public static ICreator<PhotoItem> MODEL_CREATOR = new ICreator<PhotoItem>() {

		@Override
		public PhotoItem create(JSONObject jsonObject) {
			return new PhotoItem(jsonObject);
		}
	};

	public PhotoItem(String json) throws JSONException {
		super(json);
	}

	@Override
	public boolean equals(Object obj) {
		return ((PhotoItem)obj).getPid().equals(this.getPid());
	}
	
	public void setUser(UserItem userItem) {
		set(USER, userItem.getJSONObject());
	}
	
	public UserItem getUser() {
		JSONObject jsonObject = getJSONObject(USER);
		return jsonObject == null ? null : UserItem.MODEL_CREATOR.create(jsonObject);
	}

	public boolean isCommentsVisible() {
		return isCommentsVisible;
	}

	public void setCommentsVisible(boolean isCommentsVisible) {
		this.isCommentsVisible = isCommentsVisible;
	}

}
