/*
 * Wraps one video's JSON fields in BaseModel's keyed store. Instances come from a JSONObject
 * through MODEL_CREATOR, from a JSON string, or from a Parcel through CREATOR. Most getters return
 * the stored value as it is, possibly null. getPlayer rewrites the player address's host name each
 * time it is read.
 */
package by.eltafen.android.vkinlens.vk.bo;

import android.os.Parcel;
import android.os.Parcelable;

import by.eltafen.android.common.http.json.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

public class VkVideo extends BaseModel {

    private static final String ID = "id";

    private static final String VID = "vid";

    private static final String OWNER_ID = "owner_id";

    private static final String TITLE = "title";

    private static final String DESCRIPTION = "description";

    private static final String DURATION = "duration";

    private static final String LINK = "link";

    private static final String DATE = "date";

    private static final String IMAGE = "image";

    private static final String THUMB = "thumb";

    private static final String PLAYER = "player";

    /**
     * Lets Android rebuild a VkVideo from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<VkVideo> CREATOR = new Parcelable.Creator<VkVideo>() {

        public VkVideo createFromParcel(Parcel source) {
            return new VkVideo(source);
        }

        public VkVideo[] newArray(int size) {
            return new VkVideo[size];
        }
    };

    /**
     * Lets generic model code build a VkVideo from a JSONObject.
     */
    public static BaseModel.ICreator<VkVideo> MODEL_CREATOR = new ICreator<VkVideo>() {

        @Override
        public VkVideo create(JSONObject jsonObject) {
            return new VkVideo(jsonObject);
        }
    };

    public VkVideo() {
        super();
    }

    public VkVideo(JSONObject jsonObject) {
        super(jsonObject);
    }

    public VkVideo(Parcel source) {
        super(source);
    }

    public VkVideo(String jsonString) throws JSONException {
        super(jsonString);
    }

    /**
     * id and vid are separate keys, and each getter reads only its own key.
     */
    public Long getId() {
        return getLong(ID);
    }

    public Long getOwnerId() {
        return getLong(OWNER_ID);
    }

    public String getTitle() {
        return getString(TITLE);
    }

    public String getThumb() {
        return getString(THUMB);
    }

    public Long getDate() {
        return getLong(DATE);
    }

    public Integer getDuration() {
        return getInt(DURATION);
    }

    public String getDescription() {
        return getString(DESCRIPTION);
    }

    public String getLink() {
        return getString(LINK);
    }

    public Long getVid() {
        return getLong(VID);
    }
    
    public String getImage() {
    	return getString(IMAGE);
    }
    
    /**
     * Replaces every occurrence of vkontakte.ru with vk.com on each read, without storing the
     * result; a missing player stays null.
     */
    public String getPlayer() {
    	String player =  getString(PLAYER);
    	if (player != null) {
    		player = player.replace("vkontakte.ru", "vk.com");
    	}
		return player;
    }

}
