/*
 * Models one conversation entry over a JSON object: either a one-to-one dialog keyed by uid or a
 * group chat keyed by chat id. Nested geo, user, forwarded message, attachment and active-user
 * models are stored as JSON and rebuilt by the getters on each read. Equality, hashing and the
 * cache id all branch on whether a chat id is present. Ordering uses the date so that newer
 * dialogs sort first.
 */
package by.eltafen.android.vk.contacts.content.bo;

import android.os.Parcel;
import android.os.Parcelable;

import by.eltafen.android.common.cache.annotation.Cache;
import by.eltafen.android.common.cache.model.ICacheModel;
import by.eltafen.android.common.http.json.BaseModel;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dialog extends BaseModel implements Comparable<Dialog>, ICacheModel{
	
	private static final String ADMIN_ID = "admin_id";
	private static final String DATE = "date";
	private static final String MID = "mid";
	private static final String UID = "uid";
	private static final String OUT = "out";
	private static final String READ_STATE = "read_state";
	private static final String DATE_STRING = "date_string";
	private static final String TITLE = "title";
	private static final String BODY = "body";
	private static final String USERS_COUNT = "users_count";
	private static final String CHAT_ID = "chat_id";
	private static final String CHAT_ACTIVE = "chat_active";
	private static final String USERS = "users";
	private static final String FWD_MESSAGES = "fwd_messages";
	private static final String USER = "user";
	private static final String CHAT_ACTIVE_USERS = "chat_active_users";
	private static final String GEO = "geo";
	private static final String ATTACHMENT = "attachment";
	private static final String ATTACHMENTS = "attachments";
	private static final String MESSAGE_ICON = "messageIcon";
    private static final String EMOJI = "emoji";

    /**
     * Placed between member photo addresses in getMultiThumbnailURI; any code splitting that
     * result must use the same text.
     */
    public static final String MULTI_DILIM = "====/====";

	public Dialog() {
		super();
	}

	public Dialog(JSONObject pJSONObject) {
		super(pJSONObject);
	}

	public Dialog(Parcel pSource) {
		super(pSource);
	}

	public Dialog(String pJsonString) throws JSONException {
		super(pJsonString);
	}

	public Long getMid() {
		return getLong(MID);
	}

	public Date getLastDate() {
		// The date field holds seconds, so it is multiplied by 1000 for Date's milliseconds; 1000
		// seconds becomes 1,000,000 ms.
		return new Date(getLong(DATE) * 1000);
	}
	
	@Cache
	public String getCacheChat() {
		// A chat gives "<chatId>_null" and a private dialog gives "null_<uid>"; for example, chat
		// 7 gives 7_null and uid 42 gives null_42, so the two kinds never share a key.
		return getChatId() != null  ? getChatId() +  "_null"  : "null" + "_" + getUid();
	}
	
	public Integer getMessageIcon() {
		return getInt(MESSAGE_ICON);
	}
	
	public void setMessageIcon(Integer messageIcon) {
		set(MESSAGE_ICON, messageIcon);
	}

	public void setDate(Long date) {
		set(DATE, date);
	}

	public Geo getGeo() {
		return getModel(GEO, Geo.MODEL_CREATOR);
	}

	/**
	 * Null clears the key; otherwise the geo's JSON object is stored so that getGeo can rebuild
	 * it.
	 */
	public void setGeo(Geo geo) {
		if (geo == null) {
			set(GEO, null);
		} else {
			set(GEO, geo.getJSONObject());
		}
	}

	public List<Message> getFwdMessages() {
		return getListModel(FWD_MESSAGES, Message.MODEL_CREATOR);
	}

	/**
	 * Each message's JSON object is added in list order; a null list clears the key instead of
	 * storing an empty array.
	 */
	public void setFwdMessages(List<Message> fwdMessages) {
		if (fwdMessages != null) {
			JSONArray jsonArray = new JSONArray();
			for (Message message : fwdMessages) {
				jsonArray.put(message.getJSONObject());
			}
			set(FWD_MESSAGES, jsonArray);
		} else {
			set(FWD_MESSAGES, null);
		}
	}

	public boolean isOut() {
		 Integer v = getInt(OUT);
		 // Only the value 1 counts as outgoing; an absent value reads as incoming.
		 return v != null && v == 1;
	}
	
	public boolean isReadState() {
		 Integer v = getReadState();
		 // Unlike isOut, an absent read state counts as read, so only an explicit value other than
		 // 1 marks the dialog unread.
		 return (v == null || v == 1);
	}
	
	public Integer getReadState() {
		return getInt(READ_STATE);
	}

	public void setReadState(int readState) {
		set(READ_STATE, readState);
	}

	public Long getUid() {
		return getLong(UID);
	}

	public void setUid(Long uid) {
		set(UID, uid);
	}
	
	public Long getAdminId() {
		return getLong(ADMIN_ID);
	}

	public Long getChatId() {
		return getLong(CHAT_ID);
	}
	
	public void setChatId(Long chatId) {
		set(CHAT_ID, chatId);
	}
	
	public String getTitle() {
		return getString(TITLE);
	}
	
	public void setTitle(String newTitle) {
		set(TITLE, newTitle);
	}
	
	public String getBody() {
		return getString(BODY);
	}
	
	public void setBody(String body) {
		set(BODY, body);
	}
	
	public String getDateString() {
		return getString(DATE_STRING);
	}
	
	public void setDateString(String dateString) {
		set(DATE_STRING, dateString);
	}
	
	public String getChatActive() {
		// A stored chat_active string wins; otherwise the ids in the users array are joined with
		// commas. For example, [3, 8] gives "3,8" and an empty array gives "", while null comes
		// back when both keys are absent.
		String chatActive =  getString(CHAT_ACTIVE);
		if (chatActive == null) {
			JSONArray jsonArray = getJSONArray(USERS);
			if (jsonArray != null) {
				// comma-separated list of user ids
				chatActive = "";
				// If an element cannot be read as a long, the loop stops and the ids joined so far
				// are returned.
				try {
					for (int i = 0; i < jsonArray.length(); i++) {
						chatActive += jsonArray.getLong(i);
						if (i != jsonArray.length() - 1) {
							chatActive += ",";
						}
					}
				} catch (Exception e) {
					
				}
			}
		}
		return chatActive;
	}
	
	public void setChatActive(String chatActive) {
		set(CHAT_ACTIVE, chatActive);
	}
	
	public Integer getUserCount() {
		// The active-users list, when present, overrides the stored users_count, so
		// setChatActiveUsers changes the count reported here.
		List<UserItem> chatUsers = getChatActiveUsers();
		if (chatUsers != null) {
			return chatUsers.size();
		}
		return getInt(USERS_COUNT);
	}
	
	public Attachment getAttachment() {
		return getModel(ATTACHMENT, Attachment.MODEL_CREATOR);
	}
	
	public List<Attachment> getAttachments() {
		return getListModel(ATTACHMENTS, Attachment.MODEL_CREATOR);
	}

	public void setAttachments(List<Attachment> attachments) {
		if (attachments != null) {
			JSONArray jsonArray = new JSONArray();
			for (Attachment attachment : attachments) {
				jsonArray.put(attachment.getJSONObject());
			}
			set(ATTACHMENTS, jsonArray);
		} else {
			set(ATTACHMENTS, null);
		}
	}

	public void setUser(UserItem user) {
		if (user == null) {
			set(USER, null);
		} else {
			set(USER, user.getJSONObject());
		}
	}
	
	public UserItem getUser() {
		return getModel(USER,  UserItem.MODEL_CREATOR);
	}
	
	public void setChatActiveUsers(List<UserItem> chatActiveUsers) {
		// A null list clears the key, so getUserCount falls back to the stored users_count.
		JSONArray jsonArray = new JSONArray();
		if (chatActiveUsers != null) {
			for (UserItem user : chatActiveUsers) {
				jsonArray.put(user.getJSONObject());
			}
			set(CHAT_ACTIVE_USERS, jsonArray);
		} else {
			set(CHAT_ACTIVE_USERS, null);
		}
	}
	
	public List<UserItem> getChatActiveUsers() {
		return getListModel(CHAT_ACTIVE_USERS, UserItem.MODEL_CREATOR);
	}
	
	/**
	 * Joins each active user's photo with MULTI_DILIM, so photos a and b give a====/====b; an
	 * empty list gives "" and an absent list gives null.
	 */
	public String getMultiThumbnailURI() {
		List<UserItem> chatActiveUsers = getChatActiveUsers();
		if (chatActiveUsers == null) {
			return null;
		}
		String result = "";
		int size = chatActiveUsers.size();
		for (int i = 0; i < size; i++) {
			result += chatActiveUsers.get(i).getPhoto();
			if (i!=(size-1)) {
				result += MULTI_DILIM;
			}
		}
		return result;
	}

	@Override
	public int compareTo(Dialog dialog) {
		// The argument is compared against this, which reverses the natural order so that a later
		// date sorts first.
		return dialog.getLastDate().compareTo(getLastDate());
	}

	@Override
	public long getID() {
		 // Private dialogs use the uid, or 0 when it is absent. Chats map to Long.MAX_VALUE minus
		 // the chat id, so chat 5 becomes 9223372036854775802, which places chat ids at the top of
		 // the long range, away from uid values.
		 Long chatId = getChatId();
		 if (chatId == null) {
			 Long uid = getUid();
			 return uid == null ? 0 : uid;
		 }
		 return Long.MAX_VALUE - chatId;
	}

	@Override
	public String getJson() {
		return getJSONObject().toString();
	}
	
	@Cache
	@Override
	public long getDate() {
		// Returns the raw seconds value, unlike getLastDate, which converts to milliseconds.
		return getLong(DATE);
	}

	@Override
	public boolean equals(Object o) {
		// Two dialogs are equal when their getCacheChat keys match, so a chat and a private dialog
		// are never equal.
		return getCacheChat().equals(((Dialog)o).getCacheChat());
	}

	@Override
	public int hashCode() {
		// Uses the same key as equals, which keeps the two consistent for hash-based collections.
		return getCacheChat().hashCode();
	}

	public void setOut(int out) {
		set(OUT, out);
	}

    public boolean isEmoji() {
        Integer v = getInt(EMOJI);
        return v != null && v == 1;
    }

	public static BaseModel.ICreator<Dialog> MODEL_CREATOR = new BaseModel.ICreator<Dialog>() {
		@Override
		public Dialog create(JSONObject pJSONObject) {
			return new Dialog(pJSONObject);
		}
	};

	public static final Parcelable.Creator<Dialog> CREATOR = new Parcelable.Creator<Dialog>() {
		@Override
		public Dialog[] newArray(int size) {
			return new Dialog[size];
		}

		@Override
		public Dialog createFromParcel(Parcel source) {
			return new Dialog(source);
		}
	};

}
