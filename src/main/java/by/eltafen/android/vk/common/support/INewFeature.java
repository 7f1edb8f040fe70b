/*
 * Declares one boolean query, isNewFeatureCall, for implementers to answer.
 */
package by.eltafen.android.vk.common.support;

public interface INewFeature {
	public boolean isNewFeatureCall();
}
