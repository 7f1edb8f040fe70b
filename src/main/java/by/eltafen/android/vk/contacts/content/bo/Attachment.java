/*
 * Wraps one attachment JSON object: a string type plus an optional nested object under a photo,
 * doc, video or audio key. Each payload getter builds a fresh model from its key on every call.
 * The two creator fields let attachments be built from JSON, as Dialog does for its single
 * attachment and its list, and be restored from a Parcel.
 */
package by.eltafen.android.vk.contacts.content.bo;

import android.os.Parcel;
import android.os.Parcelable;

import by.eltafen.android.common.http.json.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

public class Attachment extends BaseModel {

    public static final String TYPE = "type";
    public static final String PHOTO = "photo";
    public static final String DOC = "doc";
    public static final String VIDEO = "video";
    public static final String AUDIO = "audio";

    public Attachment() {
        super();
    }

    public Attachment(JSONObject pJSONObject) {
        super(pJSONObject);
    }

    public Attachment(Parcel pSource) {
        super(pSource);
    }

    public Attachment(String pJsonString) throws JSONException {
        super(pJsonString);

    }

    /**
     * Returns the raw type string; none of the payload getters below consult it, so each one reads
     * only its own key.
     */
    public String getType() {
        return getString(TYPE);
    }

    /**
     * Only a doc payload supplies a title, so photo, video and audio attachments give null here;
     * getDoc runs twice, building the doc twice.
     */
    public String getTitle() {
        return getDoc() == null ? null : getDoc().getTitle();
    }

    public PhotoItem getPhoto() {
        return getModel(PHOTO, PhotoItem.MODEL_CREATOR);
    }

    /**
     * Reads the nested object directly and returns null when the doc key is absent, rather than
     * going through getModel.
     */
    public Doc getDoc() {
        JSONObject jsonObject = getJSONObject(DOC);
        return jsonObject == null ? null : Doc.MODEL_CREATOR.create(jsonObject);
    }

    public VkVideo getVideo() {
        return getModel(VIDEO, VkVideo.MODEL_CREATOR);
    }

    public VkAudio getAudio() {
        return getModel(AUDIO, VkAudio.MODEL_CREATOR);
    }

    /**
     * Used by Dialog.getAttachment and Dialog.getAttachments to turn JSON objects into
     * attachments.
     */
    public static BaseModel.ICreator<Attachment> MODEL_CREATOR = new BaseModel.ICreator<Attachment>() {
        @Override
        public Attachment create(JSONObject pJSONObject) {
            return new Attachment(pJSONObject);
        }
    };

    public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }

        @Override
        public Attachment createFromParcel(Parcel source) {
            return new Attachment(source);
        }
    };
}
