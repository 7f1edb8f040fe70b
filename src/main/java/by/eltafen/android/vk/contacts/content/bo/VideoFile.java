/*
 * Holds one video source as a quality label and a URL, read from and written to a JSON object.
 */
package by.eltafen.android.vk.contacts.content.bo;

import android.os.Parcel;
import android.os.Parcelable;

import by.eltafen.android.common.http.json.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoFile extends BaseModel {

	private static final String QUALITY = "quality";

	private static final String URL = "url";

	public VideoFile() {
	}

	public VideoFile(JSONObject jsonObject) {
		super(jsonObject);
	}

	public VideoFile(Parcel source) {
		super(source);
	}

	public VideoFile(String json) throws JSONException {
		super(json);
	}
	
	public String getQuality() {
		return getString(QUALITY);
	}
	
	public String getUrl() {
		return getString(URL);
	}
	
	public void setQuality(String q) {
		set(QUALITY, q);
	}
	
	public void setUrl(String q) {
		set(URL, q);
	}
	
	public static final Parcelable.Creator<VideoFile> CREATOR = new Parcelable.Creator<VideoFile>() {
		
		@Override
		public VideoFile createFromParcel(Parcel source) {
			return new VideoFile(source);
		}

		@Override
		public VideoFile[] newArray(int size) {
			return new VideoFile[size];
		}
	};
	
	/**
	 * Wraps a JSON object as a VideoFile for model readers that take an ICreator.
	 */
	public static ICreator<VideoFile> MODEL_CREATOR = new ICreator<VideoFile>() {

		@Override
		public VideoFile create(JSONObject jsonObject) {
			return new VideoFile(jsonObject);
		}
	};
	
	/**
	 * The string form is the quality label, so anything displaying these through toString shows
	 * qualities; it is null when quality is unset.
	 */
	@Override
	public String toString() {
		return getQuality();
	}
	
}
