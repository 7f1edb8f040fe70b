/*
 * Holds one photo's data in BaseModel's string-keyed store. Items are built from a JSONObject
 * (MODEL_CREATOR), a JSON string or a Parcel (CREATOR), and are read and written through typed
 * get/set calls on those keys. Getters fill in defaults: missing flags read as false, missing
 * counts as 0, a missing image size falls back to the next smaller one, and a missing local date
 * falls back to the created time. Cached layout params, a comment-visibility flag and a list of up
 * to two photos are plain fields kept outside the keyed store.
 */
package by.eltafen.android.vkinlens.vk.bo;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.contacts.content.bo.UserItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoItem extends BaseModel implements Comparable<PhotoItem> {

	private static final String AID = "aid";
	private static final String OWNER_ID = "owner_id";
	private static final String SRC = "src";
	private static final String SRC_BIG = "src_big";
	private static final String SRC_SMALL = "src_small";
	private static final String SRC_XBIG = "src_xbig";
	private static final String SRC_XXBIG = "src_xxbig";
	private static final String PID = "pid";
	private static final String TEXT = "text";
	private static final String CREATED = "created";
	private static final String CREATED_AS_STRING = "created_as_string";
	private static final String HEIGHT = "height";
	private static final String WIDTH = "width";
	private static final String PERCENT = "percent";
	private static final String USER = "user";
	private static final String LIKES = "likes";
	private static final String IS_LIKED = "is_liked";
	private static final String LOCAL_PATH = "local_path";
	private static final String LOCAL_URI = "local_uri";
	private static final String LOCAL_DATE_AS_STRING = "local_date_as_string";
	private static final String LOCAL_DATE = "local_date";

	/**
	 * Lets Android rebuild a PhotoItem from a Parcel through the Parcel constructor.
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
	 * Lets generic model code build a PhotoItem from a JSONObject without knowing the concrete
	 * class.
	 */
	public static ICreator<PhotoItem> MODEL_CREATOR = new BaseModel.ICreator<PhotoItem>() {

		@Override
		public PhotoItem create(JSONObject jsonObject) {
			return new PhotoItem(jsonObject);
		}
	};
	private static final String COMMENTS = "comments";
	private static final String COMMENTS_CLOSED = "comments_closed";
	private static final String FIRST_FOR_CURRENT_USER = "firstForCurrentUser";
	private static final String SHORT_COMMENTS = "short_comments";
	private static final String COMMENT_COUNT = "comment_count";


	/**
	 * Cached layout params, each paired with the width it was built for (listWidth and prevWidth),
	 * so repeated binds at the same width reuse one object.
	 */
	private RelativeLayout.LayoutParams listLayoutParams;
	private android.widget.LinearLayout.LayoutParams gridLayoutParams;
	private int listWidth = 0;
	private int prevWidth = 0;

	public PhotoItem() {
		super();
	}

	public PhotoItem(String jsonString) throws JSONException {
		super(jsonString);
	}

	public PhotoItem(JSONObject jsonObject) {
		super(jsonObject);
	}

    /**
     * A missing comments_closed value reads as false.
     */
    public Boolean isCommentsClosed() {
		Boolean commentsClosed = getBoolean(COMMENTS_CLOSED);
		if (commentsClosed == null) {
			commentsClosed =false;
        }
		return commentsClosed;
    }

    public void setCommentsClosed(Boolean value) {
		set(COMMENTS_CLOSED, value);
    }

	public PhotoItem(Parcel source) {
		super(source);
	}
	

	/**
	 * Rebuilds the params only when none are cached or the width has changed. With a known photo
	 * width the height keeps the aspect ratio: a 2160x1440 photo at width 1080 gives scale 0.5 and
	 * height 720. Without a width the height wraps its content, and the raw JSON is logged.
	 */
	public RelativeLayout.LayoutParams getListLayoutParams(int widthCurrent) {
		if (listLayoutParams == null || listWidth != widthCurrent) {
			listWidth = widthCurrent;
			if (getWidth() == null) {
				listLayoutParams = new RelativeLayout.LayoutParams(widthCurrent, RelativeLayout.LayoutParams.WRAP_CONTENT);
				Log.xd(this, getJSONObject());
			} else {
				// Dividing as double keeps the fraction; int division of 1080 by 2160 would give
				// 0.
				double scale = Double.valueOf(widthCurrent) / (getWidth());
                listLayoutParams = new RelativeLayout.LayoutParams(widthCurrent,Double.valueOf(getHeight() * scale).intValue());

			}
		}
		return listLayoutParams;
	}
	
	/**
	 * Grid cells are square, width by width, and are rebuilt only when the width changes.
	 */
	public android.widget.LinearLayout.LayoutParams getGridLayoutParams(int widthCurrent) {
		if (gridLayoutParams == null || prevWidth != widthCurrent) {
			prevWidth = widthCurrent;
			gridLayoutParams = new LinearLayout.LayoutParams(widthCurrent, widthCurrent);
		} 
		return gridLayoutParams;
	}
	
	/**
	 * Builds a Like from the likes object only to read its count; returns 0 when there is no likes
	 * object.
	 */
	public int getLikeCount() {
		JSONObject jsonObject = getJSONObject(LIKES);
		return jsonObject == null ? 0 : Like.MODEL_CREATOR.create(jsonObject).getCount();
	}

	public int getCommentCount() {
		Integer commentCount = getInt(COMMENT_COUNT);
		return commentCount == null ? 0 : commentCount;
	}

	public void setCommentCount(int commentCount) {
		set(COMMENT_COUNT, commentCount);
	}

	/**
	 * The value may be a raw HTML String, for example straight from JSON, or a Spanned stored by
	 * setShortComments. A String is parsed again on every call and is never stored back. A missing
	 * value returns null, because null fails the instanceof check and casts to null.
	 */
	public Spanned getShortComments() {
		final Object object = get(SHORT_COMMENTS);
		if (object instanceof String) {
			return Html.fromHtml(((String) object));
		}
		return (Spanned) object;
	}

	public void setShortComments(Spanned shortComments) {
		set(SHORT_COMMENTS, shortComments);
	}

	public Like getLikes() {
		return getModel(LIKES, Like.MODEL_CREATOR);
	}
	
	/**
	 * Reads the comments object with the Like creator, so comments expose the same fields as
	 * likes.
	 */
	public Like getComments() {
		return getModel(COMMENTS, Like.MODEL_CREATOR);
	}
	
	public void setLikes(Like like) {
		setLikes(like.getJSONObject());
	}
	
	public void setLikes(JSONObject likes) {
		Log.d("pi", likes);
		set(LIKES, likes);
	}
	
	public void setIsLiked(boolean value) {
		set(IS_LIKED, value);
	}
	
	/**
	 * A likes object takes priority, with user_likes equal to 1 meaning liked. The locally set
	 * is_liked flag is read only when there is no likes object, so setIsLiked has no effect once
	 * likes are stored.
	 */
	public boolean isLiked() {
		boolean isLiked = false;
		Like like = getLikes();
		if (like == null) {
			final Boolean isMyLiked = getBoolean(IS_LIKED);
			isLiked = isMyLiked == null ? false : isMyLiked;
		} else {
			isLiked = like.getUserLikes() == 1;
		}
		return isLiked;
	}
	
	public void setFirstForCurrentUser(Boolean firstForCurrentUser) {
		set(FIRST_FOR_CURRENT_USER, firstForCurrentUser);
	}
	
	public Boolean getFirstForCurrentUser() {
		Boolean first = getBoolean(FIRST_FOR_CURRENT_USER);
		if (first == null) {
			first = false;
		}
		return first;
	}

	public Integer getWidth() {
		return getInt(WIDTH);
	}
	
	public Integer getHeight() {
		return getInt(HEIGHT);
	}
	
	public Integer getPercent() {
		return getInt(PERCENT);
	}
	
	public void setPercent(Integer percent) {
		set(PERCENT, percent);
	}
	
	public Long getCreated() {
		return getLong(CREATED);
	}
	
	public void setCreated(Long created) {
		set(CREATED, created);
	}
	
	public String getCreatedAsString() {
		return getString(CREATED_AS_STRING);
	}
	
	public void setCreatedAsString(String createdAsString) {
		set(CREATED_AS_STRING, createdAsString);
	}

	/**
	 * One formatter shared by every instance, producing day.month.year text in the default time
	 * zone.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

	/**
	 * Falls back to the created time, given in seconds, when no local date was stored.
	 */
	public Long getLocalDate() {
		// created is in seconds, so it is scaled to milliseconds: 86400 becomes 86400000.
		Long localDate = getLong(LOCAL_DATE);
		if (localDate == null) {
			localDate = getCreated() * 1000L;
		}
		return localDate;
	}

	/**
	 * Stores the milliseconds and their formatted text together, so getLocalDateAsString matches
	 * the new date.
	 */
	public void setLocalDate(Long localDate) {
		set(LOCAL_DATE, localDate);
		set(LOCAL_DATE_AS_STRING, dateFormat.format(new Date(localDate)));
	}

	/**
	 * When no text is stored, formats the created time and writes it back, so later calls reuse it
	 * until setLocalDate replaces it.
	 */
	public String getLocalDateAsString() {
		String localDate = getString(LOCAL_DATE_AS_STRING);
		if (localDate == null) {
			localDate = dateFormat.format(new Date(getCreated() * 1000L));
            set(LOCAL_DATE_AS_STRING, localDate);
		}
		return localDate;
	}
	
	public String getLocalPath() {
		return getString(LOCAL_PATH);
	}
	
	public void setLocalPath(String localPath) {
		set(LOCAL_PATH, localPath);
	}
	
	/**
	 * The URI is kept as a string in the keyed store and parsed again on each call.
	 */
	public Uri getLocalUri() {
        String uriAsString = getString(LOCAL_URI);
		return uriAsString == null ? null : Uri.parse(uriAsString);
	}
	
	public void setLocalUri(Uri localUri) {
		set(LOCAL_URI, localUri.toString());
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
	
	/**
	 * Image sizes fall back down a chain: xxbig to xbig to big to src. A value counts as missing
	 * whenever StringUtil.isEmpty accepts it.
	 */
	public String getSrcBig() {
		String srcBig = getString(SRC_BIG);
		if (StringUtil.isEmpty(srcBig)) {
            srcBig = getSrc();
        }
		return srcBig;
	}
	
	public String getSrcSmall() {
		return getString(SRC_SMALL);
	}
	
	public String getSrcXBig() {
		String srcXBig = getString(SRC_XBIG);
		if (StringUtil.isEmpty(srcXBig)) {
			srcXBig = getSrcBig();
		}
		return srcXBig;
	}
	
	/**
	 * Example: with only src and src_big set, this returns src_big through getSrcXBig and
	 * getSrcBig.
	 */
	public String getSrcXXBig() {
		String srcXXBig = getString(SRC_XXBIG);
		if (StringUtil.isEmpty(srcXXBig)) {
			srcXXBig = getSrcXBig();
		}
		return srcXXBig;
	}

	public String getText() {
		return getString(TEXT);
	}

	/**
	 * Two items match by pid when the argument has one; otherwise they are compared by their local
	 * URIs.
	 */
	@Override
	public boolean equals(Object o) {
		Long pid = ((PhotoItem) o).getPid();
		return pid != null ? pid.equals(getPid()) : ((PhotoItem) o).getLocalUri().equals(getLocalUri());
	}

	public void setUser(UserItem userItem) {
		set(USER,userItem.getJSONObject());
	}

	/**
	 * Builds a new UserItem from the stored JSON on each call; returns null when no user is
	 * stored.
	 */
	public UserItem getUser() {
		JSONObject modelJsonObject = getJSONObject(USER);
		return modelJsonObject == null ? null : UserItem.MODEL_CREATOR.create(modelJsonObject);
	}

    /**
     * UI state held only in this field, not in the keyed store.
     */
    private boolean isCommentsVisible = false;

    public boolean isCommentsVisible() {
        return isCommentsVisible;
    }

    public void setCommentsVisible(boolean commentsVisible) {
        isCommentsVisible = commentsVisible;
    }

    /**
     * Reverses the natural order of created, so newer photos sort first: an item created at 200
     * comes before one created at 100.
     */
    @Override
    public int compareTo(PhotoItem another) {
        return another.getCreated().compareTo(getCreated());
    }

    private List<PhotoItem> list;

    /**
     * Creates the list on first use and accepts photos until it holds two. After that it returns
     * false without adding; otherwise it returns the result of ArrayList.add, which is true. Being
     * synchronized keeps the size check and the add together across threads.
     */
    public synchronized boolean isAddPhoto(PhotoItem photoItem){
        if (list == null) {
            list = new ArrayList<PhotoItem>();
        }
        return list.size() == 2 ? false : list.add(photoItem);
    }

    /**
     * Returns null until isAddPhoto has been called once.
     */
    public List<PhotoItem> getList() {
        return list;
    }

    /**
     * Selection is kept in the keyed store, unlike the comment-visibility flag.
     */
    public void setSelected(boolean isSelected){
        set(IS_SELECTED, isSelected);
    }

    private static final String IS_SELECTED = "is_selected";

    public boolean isSelected() {
        Boolean value = getBoolean(IS_SELECTED);
        return value == null ? false : value;
    }
}
