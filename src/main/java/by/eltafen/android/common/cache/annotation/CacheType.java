package by.eltafen.android.common.cache.annotation;

/**
 * strategies cache type
 */
public enum CacheType {

    /**
     * DataBase Feed Type. Cheks object in database at first, see date of object, get object from feed if need
     */
    DB_FEED,

    /**
     * Feed Database Type. Get Object from feed at first, override object in database
     */
    FEED_DB
}
