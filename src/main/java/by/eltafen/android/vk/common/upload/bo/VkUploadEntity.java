/*
 * Describes one upload job and stores every field as a key in BaseModel's JSON, so the same data
 * can be cached through getJson, sent in intents through CREATOR, and rebuilt from cached JSON
 * through MODEL_CREATOR. The no-argument constructor sets defaults for a message photo:
 * upload-server and save URLs, the photo save type, the current time, a random id and the
 * NOT_STARTED state. Other save types change the two URL fields through their setters. Progress
 * and error message depend on each other: a non-empty error clears progress, and progress cannot
 * be set while an error is stored.
 */
package by.eltafen.android.vk.common.upload.bo;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import by.eltafen.android.common.cache.model.ICacheModel;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.Message;
import by.eltafen.android.vk.contacts.content.bo.PhotoItem;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class VkUploadEntity extends BaseModel implements ICacheModel {

    public static final String PHOTOS_GET_PROFILE_UPLOAD_SERVER = "https://api.vkontakte.ru/method/photos.getProfileUploadServer";

    public static final String DOCS_GET_UPLOAD_SERVER = "https://api.vkontakte.ru/method/docs.getUploadServer";

    public static final String DOCS_SAVE_DOC = "https://api.vkontakte.ru/method/docs.save";

    public static final String VIDEO_SAVE_VIDEO = "https://api.vkontakte.ru/method/video.save";

    public static final String VIDEO_GET_UPLOAD_SERVER = "https://api.vkontakte.ru/method/video.save";

    public static final String PHOTOS_GET_UPLOAD_SERVER = "https://api.vkontakte.ru/method/photos.getMessagesUploadServer";

    public static final String AUDIO_SAVE_AUDIO = "https://api.vkontakte.ru/method/audio.save";

    public static final String AUDIO_GET_UPLOAD_SERVER = "https://api.vkontakte.ru/method/audio.getUploadServer";

    public static final String PHOTOS_SAVE_PHOTO = "https://api.vkontakte.ru/method/photos.saveMessagesPhoto";

    public static final String PHOTOS_SAVE_PROFILE_PHOTO = "https://api.vkontakte.ru/method/photos.saveProfilePhoto";

    public static final String PHOTOS_WAL_GET_UPLOAD_SERVER = "https://api.vkontakte.ru/method/photos.getWallUploadServer";

    public static final String PHOTOS_SAVE_WALL_PHOTO = "https://api.vkontakte.ru/method/photos.saveWallPhoto";

    /**
     * Ends with the caption parameter, so the caller must append the caption text.
     */
    public static final String PHOTOS_SAVE_ALBUM = "https://api.vkontakte.ru/method/photos.save?caption=";

    /**
     * The %s is a format slot for the album id, filled with String.format.
     */
    public static final String PHOTOS_ALBUM_GET_UPLOAD_SERVER = "https://api.vkontakte.ru/method/photos.getUploadServer?aid=%s";

    public static final String SAVE_TYPE_PHOTO = "photo";

    public static final String SAVE_TYPE_AUDIO = "audio";

    public static final String SAVE_TYPE_VIDEO = "video";

    public static final String SAVE_TYPE_DOC = "doc";

    private static final String ID = "id";

    /**
     * Despite their photo names, these two keys hold the upload-server and save URLs for every
     * save type, through setUrlGetUploadServer and setUrlSave.
     */
    private static final String URL_PHOTOS_GET_UPLOAD_SERVER = "url_photos_get_upload_server";

    private static final String URL_PHOTOS_SAVE_PHOTO = "url_photos_save_photo";

    private static final String PHOTO_ID = "photo_id";

    private static final String PHOTO_URI = "photo_uri";

    private static final String PHOTO_ITEM = "photo_item";

    private static final String DIALOG = "dialog";

    private static final String MESSAGE = "message";

    private static final String TARGET_ALBUM = "target_album";

    private static final String PROGRESS = "progress";

    private static final String SAVE_TYPE = "save_type";

    private static final String STATE_UPLOAD = "state_upload";

    private static final String DATE = "date";

    private static final String ERROR_MESSAGE = "error_message";

    private static final String TO_WALL = "to_wall";

    private static final String WALL_COMMENT = "wall_comment";

    private static final String CUSTOM_CONFIG = "CUSTOM_CONFIG";

    /**
     * Parcel round trips go through BaseModel's Parcel constructor.
     */
    public static final Parcelable.Creator<VkUploadEntity> CREATOR = new Parcelable.Creator<VkUploadEntity>() {

        @Override
        public VkUploadEntity createFromParcel(Parcel in) {
            return new VkUploadEntity(in);
        }

        @Override
        public VkUploadEntity[] newArray(int size) {
            return new VkUploadEntity[size];
        }
    };

    /**
     * The state is stored as its ordinal, so reordering or inserting constants changes the meaning
     * of entities already cached.
     */
    public static enum StateUpload {
        NOT_STARTED,
        IN_PROGRESS,
        UPLOADED,
        ERROR
    }

    /**
     * The id takes the high 64 bits of a random UUID, so separately created entities get distinct
     * ids with very high probability.
     */
    public VkUploadEntity() {
        set(URL_PHOTOS_GET_UPLOAD_SERVER, PHOTOS_GET_UPLOAD_SERVER);
        set(URL_PHOTOS_SAVE_PHOTO, PHOTOS_SAVE_PHOTO);
        set(SAVE_TYPE, SAVE_TYPE_PHOTO);
        set(DATE, System.currentTimeMillis());
        set(ID, UUID.randomUUID().getMostSignificantBits());
        setStateUpload(StateUpload.NOT_STARTED);
    }

    public VkUploadEntity(String json) throws JSONException {
        super(json);
    }

    public VkUploadEntity(JSONObject object) {
        super(object);
    }

    public VkUploadEntity(Parcel in) {
        super(in);
    }

    @Override
    public long getID() {
        return getLong(ID);
    }

    public String getUrlGetUploadServer() {
        return getString(URL_PHOTOS_GET_UPLOAD_SERVER);
    }

    public void setUrlGetUploadServer(String url) {
        set(URL_PHOTOS_GET_UPLOAD_SERVER, url);
    }

    public void setID(Long id) {
        set(ID, id);
    }

    /**
     * Stores the ordinal, for example ERROR as 3, which getStateUpload turns back into the enum.
     */
    public void setStateUpload(StateUpload stateUpload) {
        set(STATE_UPLOAD, stateUpload.ordinal());
    }

    public StateUpload getStateUpload() {
        Integer state = getInt(STATE_UPLOAD);
        // A missing state reads as NOT_STARTED; otherwise the stored ordinal indexes values().
        return state == null ? StateUpload.NOT_STARTED : StateUpload.values()[state];
    }

    public String getUrlSave() {
        return getString(URL_PHOTOS_SAVE_PHOTO);
    }

    public void setUrlSave(String urlPhotoSave) {
        set(URL_PHOTOS_SAVE_PHOTO, urlPhotoSave);
    }

    public String getPhotoId() {
        return getString(PHOTO_ID);
    }

    public void setPhotoId(String photoId) {
        set(PHOTO_ID, photoId);
    }

    public Long getTargetAlbum() {
        return getLong(TARGET_ALBUM);
    }

    public void setTargetAlbum(Long targetAlbum) {
        set(TARGET_ALBUM, targetAlbum);
    }

    public String getErrorMessage() {
        return getString(ERROR_MESSAGE);
    }

    /**
     * Progress is cleared before the error is stored, because setProgress refuses to write once an
     * error is present. For example, setErrorMessage("timeout") first sets progress to null, and
     * then stores the error.
     */
    public void setErrorMessage(String errorMessage) {
        if (!StringUtil.isEmpty(errorMessage)) {
            setProgress(null);
        }
        set(ERROR_MESSAGE, errorMessage);
    }

    public Integer getProgress() {
        return getInt(PROGRESS);
    }

    public void setProgress(Integer progress) {
        // While an error is stored, progress updates are dropped; for example, setProgress(50) has
        // no effect until the error is set to null or empty.
        if (StringUtil.isEmpty(getErrorMessage())) {
            set(PROGRESS, progress);
        }
    }

    public String getSaveType() {
        return getString(SAVE_TYPE);
    }

    public void setSaveType(String saveType) {
        set(SAVE_TYPE, saveType);
    }

    public void setDate(long date) {
        set(DATE, date);
    }

    @Override
    public long getDate() {
        return getLong(DATE);
    }

    /**
     * The cache persists the entity as this JSON text.
     */
    @Override
    public String getJson() {
        return getJSONObject().toString();
    }

    public void setPhotoItem(JSONObject photoItem) {
        set(PHOTO_ITEM, photoItem);
    }

    public PhotoItem getPhotoItem() {
        return getModel(PHOTO_ITEM, PhotoItem.MODEL_CREATOR);
    }

    public Dialog getDialog() {
        return getModel(DIALOG, Dialog.MODEL_CREATOR);
    }

    /**
     * The dialog must be non-null; unlike setMessage and setCustomConfig, this setter has no null
     * branch.
     */
    public void setDialog(Dialog dialog) {
        set(DIALOG, dialog.getJSONObject());
    }

    public Message getMessage() {
        return getModel(MESSAGE, Message.MODEL_CREATOR);
    }

    public void setMessage(Message message) {
        // Passing null stores a null value under the message key instead of a serialised message.
        if (message == null) {
            set(MESSAGE, null);
        } else {
            set(MESSAGE, message.getJSONObject());
        }
    }

    public Uri getUri() {
        String uri = getString(PHOTO_URI);
        // The stored value is read back as a string and parsed, and a missing value gives null
        // instead of an empty Uri.
        return uri == null ? null : Uri.parse(uri);
    }

    public void setUri(Uri uri) {
        set(PHOTO_URI, uri);
    }

    /**
     * The wall flag and its comment are always written together, so a later call replaces both.
     */
    public void setToWall(boolean value, String wallComment) {
        set(TO_WALL, value);
        set(WALL_COMMENT, wallComment);
    }

    public boolean isToWall() {
        Boolean toWall = getBoolean(TO_WALL);
        // An entity that never had the flag set is treated as not going to the wall.
        return toWall == null ? false : toWall;
    }

    public String getWallComment() {
        return getString(WALL_COMMENT);
    }

    /**
     * The configuration is stored as nested JSON and rebuilt with the creator the caller passes,
     * so the caller chooses its type.
     */
    public <T extends BaseModel> T getCustomConfig(BaseModel.ICreator<T> creator) {
        return getModel(CUSTOM_CONFIG, creator);
    }

    public void setCustomConfig(BaseModel customConfig) {
        if (customConfig == null) {
            set(CUSTOM_CONFIG, null);
        } else {
            set(CUSTOM_CONFIG, customConfig.getJSONObject());
        }
    }

    /**
     * CommonUploadService passes this creator to the model cache to rebuild queued entities from
     * stored JSON.
     */
    public static BaseModel.ICreator<VkUploadEntity> MODEL_CREATOR = new BaseModel.ICreator<VkUploadEntity>() {
        @Override
        public VkUploadEntity create(JSONObject jsonObject) {
            return new VkUploadEntity(jsonObject);
        }
    };

}
