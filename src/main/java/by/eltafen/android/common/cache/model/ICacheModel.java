/*
 * Contract for cacheable models that expose a date, an ID and JSON text.
 */
package by.eltafen.android.common.cache.model;

import by.eltafen.android.common.cache.annotation.Cache;

public interface ICacheModel {

    @Cache
    long getDate();

    @Cache
    long getID();

    @Cache
    String getJson();

}
