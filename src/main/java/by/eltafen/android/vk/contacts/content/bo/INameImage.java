/*
 * Contract for items that expose a display name and an image.
 */
package by.eltafen.android.vk.contacts.content.bo;

public interface INameImage {
	
	public String getImage();
	public String getName();

}
