package by.eltafen.android.common.cache.model;

/**
 * Restore scroll position for some filtering queries
 */
public interface IFilterPositionCacheEntity extends ICacheModelParcelable {

    /**
     * The filter query identifies which filtered list the stored position belongs to.
     */
    void setFilterQuery(String filterQuery);

    String getFilterQuery();

    void setPosition(Long position);

    Long getPosition();
}
