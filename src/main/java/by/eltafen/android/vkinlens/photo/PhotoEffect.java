/*
 * Pairs a display name with the IFilterApply that renders it, and builds the effect's image URL by
 * appending the name to the fixed PHOTO_URI base, so renaming also changes the URL.
 */
package by.eltafen.android.vkinlens.photo;

import by.eltafen.android.vkinlens.photo.filter.IFilterApply;

public class PhotoEffect {
	
	public static final String PHOTO_URI = "http://vkinlens.com/";

	private String name;
	private IFilterApply applyEffect;
	
	public PhotoEffect(String pName, IFilterApply pEffect) {
		this.name = pName;
		this.applyEffect = pEffect;
	}
	
	public String getName() {
		return name;
	}
	
	public String getImageUrl() {
		return PHOTO_URI + name;
	}

	public void setName(String pName) {
		this.name = pName;
	}

	public IFilterApply getEffect() {
		return applyEffect;
	}

	public void setEffect(IFilterApply pEffect) {
		this.applyEffect = pEffect;
	}
	
	
}
