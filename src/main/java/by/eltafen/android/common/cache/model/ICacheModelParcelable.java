/*
 * Joins the cacheable model contract with Android Parcelable so models can pass between
 * components.
 */
package by.eltafen.android.common.cache.model;

import android.os.Parcelable;

public interface ICacheModelParcelable extends ICacheModel, Parcelable {
}
