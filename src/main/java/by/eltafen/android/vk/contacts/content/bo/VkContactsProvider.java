/*
 * Fetches the friends list and stores it in the model cache. A single lazily created instance
 * hands the caller's delegate a task creator, and the delegate runs the resulting list task. That
 * task parses each element with UserItem.MODEL_CREATOR, writes the whole list to ModelCacheManager
 * and returns the list unchanged from convertResultList.
 */
package by.eltafen.android.vk.contacts.content.bo;

import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.common.http.task.CommonAsynkTask;
import by.eltafen.android.vk.common.task.VkListTask;

import java.util.List;

public class VkContactsProvider {

	private static VkContactsProvider instance;
	
	private VkContactsProvider() {
		
	}
	
	/**
	 * Created on the first call and reused on later calls; the private constructor leaves no other
	 * way to make one.
	 */
	public static VkContactsProvider getInstance() {
		if (instance == null) {
			instance = new VkContactsProvider();
		}
		return instance;
	}
    /**
     * Request address for the friends list, asking for the profile fields and ordering named in
     * its query.
     */
    private String  CONTACTS = "https://api.vkontakte.ru/method/friends.get?fields=uid,first_name,last_name,photo,photo_big,online,photo_medium_rec&order=hints";

	public void getFriends(final ICommonTaskDelegate delegate, final ISuccess<List<UserItem>> success, final boolean showLoading) {
        delegate.executeTask(new AbstractTaskCreator() {
            @Override
            public CommonAsynkTask create() {
                return new VkListTask<UserItem>(CONTACTS, success, delegate, showLoading) {

                    @Override
                    public BaseModel.ICreator<UserItem> getModelCreator() {
                        return UserItem.MODEL_CREATOR;
                    }

                    @Override
                    public void cacheArray(List<UserItem> resultList) {
                        // Skipped when there is no delegate or no context, so nothing is written
                        // to the cache in that case.
                        if (delegate != null && delegate.getContext() != null) {
                            ModelCacheManager.get(delegate.getContext()).putModelList(resultList);
                        }
                    }

                    @Override
                    public List<UserItem> convertResultList(List<UserItem> resultList) {
                        return resultList;
                    }
                };
            }
        });
	}
}
