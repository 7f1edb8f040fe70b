package by.eltafen.android.common.cache.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Read by reflection at runtime; a lifetime of -1 is the default when none is given.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface CacheConfig {

    /**
     * Cache strategy. See {@link by.eltafen.android.common.cache.annotation.CacheType}
     */
    CacheType cacheType() default CacheType.FEED_DB;

    /**
     * Lifetime of cache.
     */
    long lifetime() default -1;
}
