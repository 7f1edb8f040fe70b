/*
 * Exposes one video's JSON fields as a parcelable model built from a JSON object, a JSON string or
 * a Parcel. Most getters read a single key from the parent's backing data. getPlayer rewrites the
 * host in the player address, and getFiles turns the nested files object into a list of quality
 * and address pairs.
 */
package by.eltafen.android.vk.contacts.content.bo;

import android.os.Parcel;
import android.os.Parcelable;

import by.eltafen.android.common.http.json.BaseModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VkVideo extends BaseModel {

    public VkVideo() {
    }

    public VkVideo(JSONObject jsonObject) {
        super(jsonObject);
    }

    public VkVideo(Parcel in) {
        super(in);
    }

    public VkVideo(String jsonString) throws JSONException {
        super(jsonString);
    }

    private static final String ID = "id";
    public Long getId() {
        return getLong(ID);
    }

    private static final String OWNER_ID = "owner_id";
    public Long getOwnerId() {
        return getLong(OWNER_ID);
    }

    private static final String TITLE = "title";
    public String getTitle() {
        return getString(TITLE);
    }

    private static final String THUMB = "thumb";
    public String getThumb() {
        return getString(THUMB);
    }

    private static final String DATE = "date";
    /**
     * A value stored under the date key, unlike VkAudio.getDate, which returns the current time.
     */
    public Long getDate() {
        return getLong(DATE);
    }

    private static final String DURATION = "duration";
    public Integer getDuration() {
        return getInt(DURATION);
    }

    private static final String DESCRIPTION = "description";
    public String getDescription() {
        return getString(DESCRIPTION);
    }

    private static final String LINK = "link";
    public String getLink() {
        return getString(LINK);
    }

    private static final String VID = "vid";
    public Long getVid() {
        return getLong(VID);
    }

    private static final String IMAGE = "image";
    public String getImage() {
        return getString(IMAGE);
    }

    /**
     * Used by JSON list parsing to create each video from its object.
     */
    public static ICreator<VkVideo> MODEL_CREATOR = new ICreator<VkVideo>() {
        @Override
        public VkVideo create(JSONObject jsonObject) {
            return new VkVideo(jsonObject);
        }
    };

    public static final Parcelable.Creator<VkVideo> CREATOR = new Parcelable.Creator<VkVideo>() {
        @Override
        public VkVideo createFromParcel(Parcel source) {
            return new VkVideo(source);
        }

        @Override
        public VkVideo[] newArray(int size) {
            return new VkVideo[size];
        }
    };

    private static final String PLAYER = "player";

    /**
     * Replaces every occurrence of one host name with the other in the stored player address; a
     * missing value stays null.
     */
    public String getPlayer() {
        String player = getString(PLAYER);
        if (player != null) {
            player = player.replace("vkontakte.ru", "vk.com");
        }
        return player;
    }

    private static final String FILES = "files";

    /**
     * Each key of the files object becomes a VideoFile quality and its value the URL, so {"a":
     * "u1", "b": "u2"} gives two entries, a with u1 and b with u2. Returns null when there is no
     * files object and an empty list when it has no keys; the order follows the JSONObject's key
     * iteration.
     */
    public List<VideoFile> getFiles() {
        JSONObject files = getJSONObject(FILES);
        if (files == null) {
            return null;
        }
        Iterator<String> keys = files.keys();
        List<VideoFile> videoFiles = new ArrayList<VideoFile>();
        while (keys.hasNext()) {
            String key = keys.next();
            VideoFile videoFile = new VideoFile();
            videoFile.setQuality(key);
            // An entry whose value getString rejects is logged and left out, and the loop goes on
            // with the next key.
            try {
                String url = files.getString(key);
                videoFile.setUrl(url);
                videoFiles.add(videoFile);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return videoFiles;
    }
}
