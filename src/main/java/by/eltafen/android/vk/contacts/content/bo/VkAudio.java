/*
 * Wraps one audio track's JSON fields as a cacheable, parcelable model that ITrack callers can use
 * as a track, and that also carries a filter query and a list position for the cache. Every getter
 * reads a key from the backing data kept by the parent class. The setters write into that same
 * data, so locally set values travel with the model when it is parcelled or cached. Identity is
 * split: getID hashes owner and aid together, while equals and hashCode use the aid alone.
 */
package by.eltafen.android.vk.contacts.content.bo;

import android.os.Parcel;
import android.os.Parcelable;

import by.eltafen.android.common.cache.annotation.Cache;
import by.eltafen.android.common.cache.model.AbtractCacheModelParcelable;
import by.eltafen.android.common.cache.model.IFilterPositionCacheEntity;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.util.HashUtils;
import by.eltafen.android.common.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class VkAudio extends AbtractCacheModelParcelable implements ITrack, IFilterPositionCacheEntity {


    public VkAudio() {
    }

    public VkAudio(JSONObject jsonObject) {
        super(jsonObject);
    }

    public VkAudio(Parcel in) {
        super(in);
    }

    public VkAudio(String jsonString) throws JSONException {
        super(jsonString);
    }

    private static final String OWNER_ID = "owner_id";

    @Cache
    public Long getOwnerId() {
        return getLong(OWNER_ID);
    }

    private static final String ALBUM_ID = "album_id";

    @Cache
    public Long getAlbumId() {
        return getLong(ALBUM_ID);
    }

    private static final String IS_RECOMMENDATION = "is_recommendation";

    /**
     * Returns the stored flag as an Integer; setRecommendation below writes 1 for true and 0 for
     * false.
     */
    @Cache
    public Integer isRecommendation() {
        return getInt(IS_RECOMMENDATION);
    }

    public void setOwnerId(Long ownerId) {
        set(OWNER_ID, ownerId);
    }

    public void setAlbumId(Long albumId) {
        set(ALBUM_ID, albumId);
    }

    public void setRecommendation(boolean recommendation) {
        if (recommendation) {
            set(IS_RECOMMENDATION, 1);
        } else {
            set(IS_RECOMMENDATION, 0);
        }
    }

    private static final String TITLE = "title";

    public String getTitle() {
        return getString(TITLE);
    }

    private static final String DURATION = "duration";

    @Override
    public Integer getDuration() {
        return getInt(DURATION);
    }

    private static final String ARTIST = "artist";

    /**
     * Falls back to the performer value when the artist key is empty as StringUtil.isEmpty judges
     * it, so ITrack callers get a name from either key.
     */
    public String getArtist() {
        String artist = getString(ARTIST);
        if (StringUtil.isEmpty(artist)) {
            return getPerformer();
        }
        return artist;
    }

    private static final String PERFORMER = "performer";

    public String getPerformer() {
        return getString(PERFORMER);
    }

    private static final String URL = "url";

    public String getUrl() {
        return getString(URL);
    }

    private static final String AID = "aid";

    public Long getAid() {
        return getLong(AID);
    }

    /**
     * Builds a string such as "5_12" from owner 5 and aid 12 and hashes it; a missing owner or aid
     * is concatenated as the text null.
     */
    @Override
    @Cache
    public long getID() {
        return HashUtils.generateId(getOwnerId() + "_" + getAid());
    }

    /**
     * Returns the current time on each call rather than a stored value.
     */
    @Override
    @Cache
    public long getDate() {
        return System.currentTimeMillis();
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares only the aid, not the owner, so it can disagree with getID. A track
        // without an aid equals only itself.
        return o == this || o instanceof VkAudio && getAid() != null && getAid().equals(((VkAudio) o).getAid());
    }

    /**
     * Matches equals: equal aids give equal hashes, and a track without an aid hashes to 0.
     */
    @Override
    public int hashCode() {
        return getAid() == null ? 0 : getAid().hashCode();
    }

    @Override
    public String getArtistName() {
        return getArtist();
    }

    @Override
    public String getTrackName() {
        return getTitle();
    }

    /**
     * Audio items carry no image, so ITrack callers always get null here.
     */
    @Override
    public String getImage() {
        return null;
    }

    /**
     * Used by JSON list parsing to build each track from its object.
     */
    public static BaseModel.ICreator<VkAudio> MODEL_CREATOR = new BaseModel.ICreator<VkAudio>() {
        @Override
        public VkAudio create(JSONObject jsonObject) {
            return new VkAudio(jsonObject);
        }
    };

    /**
     * Rebuilds a track through the Parcel constructor, so the parent class reads the parcelled
     * fields back.
     */
    public static final Parcelable.Creator<VkAudio> CREATOR = new Parcelable.Creator<VkAudio>() {
        @Override
        public VkAudio createFromParcel(Parcel source) {
            return new VkAudio(source);
        }

        @Override
        public VkAudio[] newArray(int size) {
            return new VkAudio[size];
        }
    };


    /**
     * The filter query and position below live in the same backing data as the API fields, under
     * the keys fq and pos.
     */
    private static final String FQ  = "fq";

    @Override
    public void setFilterQuery(String value) {
       set(FQ, value);
    }

    @Cache
    @Override
    public String getFilterQuery() {
        return getString(FQ);
    }

    private static final String POS = "pos";

    @Override
    public void setPosition(Long position) {
        set(POS, position);
    }

    @Cache
    @Override
    public Long getPosition() {
        return getLong(POS);
    }
}
