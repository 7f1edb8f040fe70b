/*
 * Models one chat message over the JSON object kept by BaseModel: getters read keys such as mid,
 * uid, body, date and read_state, and setters write them back. Nested data such as the user, geo
 * point, attachments, forwarded messages and active chat users is stored as JSON and read back
 * through each type's MODEL_CREATOR. As a cache model it is identified by mid, dated by date and
 * serialized by getJson. Display state such as selection, sending, errors and animation is held in
 * plain fields beside the JSON.
 */
package by.eltafen.android.vk.contacts.content.bo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spanned;

import by.eltafen.android.common.cache.annotation.Cache;
import by.eltafen.android.common.cache.model.ICacheModel;
import by.eltafen.android.common.http.json.BaseModel;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message extends BaseModel implements Comparable<Message>, ICacheModel {

	private static final String EMOJI = "emoji";
	private static final String CACHE_CHAT = "cache_chat";

	private static final String GEO = "geo";
	private static final String ATTACHMENTS = "attachments";
	private static final String FWD_MESSAGES = "fwd_messages";
	private static final String MID = "mid";
	private static final String USER = "user";
	private static final String READ_STATE = "read_state";

	private static final String OUT = "out";

	private static final String DATE_STRING = "date_string";
	private static final String FROM_ID = "from_id";
	private static final String CHAT_ID = "chat_id";
	private static final String USERS = "users";
	private static final String CHAT_ACTIVE = "chat_active";
	private static final String CHAT_ACTIVE_USERS = "chat_active_users";
	private static final String BODY = "body";
	private static final String DATE = "date";
	private static final String UID = "uid";

	/**
	 * These flags are plain fields, not keys of the JSON object that the other accessors use, so
	 * getJson output does not contain them.
	 */
	private boolean isSelected = false;
	private boolean isRemoved = false;
	private boolean isSent = false;
	private boolean isError = false;
	private boolean isNeedAnimate = false;
	
	/**
	 * Holds a prepared Spanned form of the message for display; it is set from outside and is not
	 * derived from body here.
	 */
	private Spanned spanned;

	public Spanned getSpanned() {
		return spanned;
	}

	public void setSpanned(Spanned spanned) {
		this.spanned = spanned;
	}

	public Message() {
		
	}
	
	public Message(JSONObject jsonObject) {
		super(jsonObject);
	}

	public Message(Parcel source) {
		super(source);
	}
	
	public Message(String json) throws JSONException {
		super(json);
	}

	public Long getMid() {
		return getLong(MID);
	}
	
	/**
	 * Example: a uid of 2147483650 is reduced once by Integer.MAX_VALUE (2147483647) to 3, while a
	 * uid already within int range is returned unchanged.
	 */
	public Integer getNotificationId() {
		Long uid = getUid();
		// fold the id into the int range
		while (uid>Integer.MAX_VALUE) {
			uid = uid-Integer.MAX_VALUE;
		}
		return uid.intValue();
	}

	public void setMid(Long mid) {
		set(MID, mid);
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public boolean isRemoved() {
		return isRemoved;
	}

	public void setRemoved(boolean isRemoved) {
		this.isRemoved = isRemoved;
	}
	/**
	 * True only when read_state is present and equals 1; a missing value counts as unread.
	 */
	public boolean isReadState() {
		Integer read_state = getInt(READ_STATE);
		return read_state != null && read_state == 1;
	}
	
	/**
	 * Unlike isReadState, this returns the raw value, defaulting to 0 when the key is missing.
	 */
	public Integer getReadState() {
		Integer read_state = getInt(READ_STATE);
		if (read_state == null) {
			read_state = 0;
		}
		return read_state;
	}

	public void setReadState(int read_state) {
		set(READ_STATE, read_state);
	}
	
	public boolean isOut() {
		Integer out = getInt(OUT);
		return out != null && out == 1;
	}
	
	public boolean isEmoji() {
		Integer emoji = getInt(EMOJI);
		return emoji != null && emoji == 1;
	}
	
	public void setOut(int out) {
		set(OUT, out);
	}
	
	public String getDateString() {
		return getString(DATE_STRING);
	}

	public void setDateString(String date_string) {
		set(DATE_STRING, date_string);
	}

	public Long getFromId() {
		return getLong(FROM_ID);
	}

	public Geo getGeo() {
		return getModel(GEO, Geo.MODEL_CREATOR);
	}
		
	public void setFromId(Long from_id) {
		set(FROM_ID, from_id);
	}

	public Long getChatId() {
		return getLong(CHAT_ID);
	}
	
	/**
	 * Prefers the chat_active string; if it is absent, the users array is joined into a comma
	 * list, so [5, 7, 9] becomes "5,7,9". An empty or missing array leaves the result null, and an
	 * element that cannot be read as a long ends the loop, returning what was built so far.
	 */
	public String getChatActive() {
		String chatActive = getString(CHAT_ACTIVE);
		if (chatActive == null) {
			JSONArray jsonArray = getJSONArray(USERS);
			if (jsonArray != null) {
				try {
					for (int i = 0; i < jsonArray.length(); i++) {
						// The first element starts from an empty string so the result does not
						// begin with the text "null".
						chatActive = (chatActive == null ? "" : chatActive) + jsonArray.getLong(i);
						if (i != jsonArray.length() - 1) {
							chatActive += ",";
						}
					}
				} catch (Exception skipException) {
				}
			}
		}
		return chatActive;
	}
	
	/**
	 * Stores each user's JSON object in a new array, which getChatActiveUsers reads back through
	 * UserItem.MODEL_CREATOR.
	 */
	public void setChatActiveUsers(List<UserItem> chatActiveUsers) {
		JSONArray jsonArray = new JSONArray();
		for (UserItem userItem : chatActiveUsers) {
			jsonArray.put(userItem.getJSONObject());
		}
		set(CHAT_ACTIVE_USERS, jsonArray);
	}
	
	public List<UserItem> getChatActiveUsers() {
		return getListModel(CHAT_ACTIVE_USERS,UserItem.MODEL_CREATOR);
	}
	
	public void setCacheChat(String jid) {
		set(CACHE_CHAT,jid);
	}

	@Cache
	public String getCacheChat() {
		return getString(CACHE_CHAT);
	}
	
	public Long getUid() {
		return getLong(UID);
	}

	public void setUid(Long uid) {
		set(UID, uid);
	}

	@Override
    @Cache
	public long getDate() {
		return getLong(DATE);
	}

	public void setDate(Long date) {
		set(DATE, date);
	}

	public String getBody() {
		return getString(BODY);
	}

	public void setBody(String body) {
		set(BODY, body);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is by mid only, while compareTo orders by date. A message without a mid equals
		// only itself.
		return obj == this || obj instanceof Message && getMid() != null && getMid().equals(((Message) obj).getMid());
	}

	/**
	 * Matches equals: messages with the same mid share a hash, and all messages without a mid hash
	 * to 0.
	 */
	@Override
	public int hashCode() {
		return getMid() == null ? 0 : getMid().hashCode();
	}
	
	/**
	 * Orders by date ascending, so sorting puts the oldest message first; two messages with the
	 * same date compare as 0 even when their mids differ.
	 */
	public int compareTo(Message another) {
		return Long.valueOf(getDate()).compareTo(Long.valueOf(another.getDate()));
	}
	
	/**
	 * A null user clears the user key instead of storing a JSON object.
	 */
	public void setUser(UserItem userItem) {
		if (userItem == null) {
			set(USER,null);
		} else {
			set(USER, userItem.getJSONObject());
		}
	}

	public UserItem getUser() {
		return getModel(USER, UserItem.MODEL_CREATOR);
	}

	public List<Attachment> getAttachments() {
		return getListModel(ATTACHMENTS, Attachment.MODEL_CREATOR);
	}
	
	public List<Message> getFwdMessages() {
		return getListModel(FWD_MESSAGES, MODEL_CREATOR);
	}
	
	/**
	 * A null list clears the forwarded messages; otherwise each message's JSON object is put into
	 * a new array stored under fwd_messages.
	 */
	public void setFwdMessages(List<Message> messages) {

		if (messages!=null) {
			JSONArray jsonArray = new JSONArray();
			for (Message msg: messages) {
				jsonArray.put(msg.getJSONObject());
			}
			set(FWD_MESSAGES, jsonArray);
		} else {
			set(FWD_MESSAGES,null);
			
		}

	}
	
	/**
	 * Unlike setUser and setFwdMessages, a null geo leaves any stored geo in place.
	 */
	public void setGeo (Geo geo) {
		if (geo!=null)
			set(GEO, geo.getJSONObject());
	}

	/**
	 * Once read_state is 1 the message reports not sent, so the sent flag matters only while the
	 * message is unread.
	 */
	public boolean isSent() {
		return isReadState() ? false : isSent;
	}

	public void setSent(boolean isSent) {
		this.isSent = isSent;
	}

	public boolean isError() {
		return isError;
	}

	public void setError(boolean isError) {
		this.isError = isError;
	}

	@Override
	public long getID() {
		return getMid();
	}
	
	/**
	 * Serializes while holding the JSON object's monitor, so it waits for other code synchronized
	 * on the same object.
	 */
	@Override
	public String getJson() {
		JSONObject object = getJSONObject();
		synchronized (object) {
			return object.toString();
		}
	}
	
	public boolean isNeedAnimate() {
		return isNeedAnimate;
	}
	
	public void setNeedAnimate(boolean needAnimate) {
		this.isNeedAnimate = needAnimate;
	}

	/**
	 * Used by Android to rebuild a Message from a Parcel through the Parcel constructor.
	 */
	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
		
		@Override
		public Message createFromParcel(Parcel source) {
			return new Message(source);
		}

		@Override
		public Message[] newArray(int size) {
			return new Message[size];
		}
	};
	
	/**
	 * Wraps a JSON object as a Message; getFwdMessages passes it to read the nested forwarded
	 * messages.
	 */
	public static ICreator<Message> MODEL_CREATOR = new ICreator<Message>() {

		@Override
		public Message create(JSONObject jsonObject) {
			return new Message(jsonObject);
		}
	};
}
