/*
 * Contract for tracks exposing id, artist, title, image and duration.
 */
package by.eltafen.android.vk.contacts.content.bo;

public interface ITrack {
	public long getID();
	public String getArtistName();
	public String getTrackName();
	public String getImage();
	
	public Integer getDuration();
}
