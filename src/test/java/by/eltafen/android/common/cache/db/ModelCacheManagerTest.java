/*
 * Robolectric tests for the model cache. They cover storing user items and querying them back by
 * condition, search text, order and page, dropping tables when the schema version rises, and
 * delivering cached lists through a task on the main looper. Each test uses the application
 * context and the manager that get returns for it.
 */
package by.eltafen.android.common.cache.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.exception.ParseContentException;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.vk.common.task.CachedListTask;
import by.eltafen.android.vk.contacts.content.bo.UserItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelCacheManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private final ModelCacheManager cache = ModelCacheManager.get(context);

    /**
     * Makes a UserItem from a JSON object holding only the uid, both names and the online flag.
     */
    private static UserItem user(long uid, String first, String last, int online) throws Exception {
        return new UserItem(new JSONObject().put("uid", uid).put("first_name", first).put("last_name", last).put("online", online));
    }

    private static List<String> names(List<UserItem> users) {
        List<String> names = new ArrayList<String>();
        for (UserItem user : users) {
            names.add(user.getName());
        }
        return names;
    }

    @Test
    public void selectsByCacheGetterSortsPagesFiltersAndClears() throws Exception {
        cache.putModelList(Arrays.asList(user(1, "Olga", "Petrova", 1), user(2, "Anna", "Ivanova", 0), user(3, "Boris", "Орлов", 1)));
        // Uses the same uid 1 as above; the queries below see only the Smirnova name, so this put
        // replaced the row instead of adding one.
        cache.putModel(user(1, "Olga", "Smirnova", 1));

        // The condition and the order name getters, isOnline and getName, so rows are chosen and
        // sorted by the models' accessors; uid 2 is offline and drops out.
        assertEquals(Arrays.asList("Boris Орлов", "Olga Smirnova"),
                names(cache.getModelList(UserItem.MODEL_CREATOR, "isOnline = 1", null, "getName asc", null, null)));
        // With names sorted Anna, Boris, Olga, skipping one and taking one leaves Boris.
        assertEquals(Arrays.asList("Boris Орлов"), names(cache.getModelList(UserItem.MODEL_CREATOR, "getName asc", 1, 1)));
        // Cyrillic search text finds the surname written in Cyrillic.
        assertEquals(Arrays.asList("Boris Орлов"), names(cache.getModelList(UserItem.MODEL_CREATOR, null, "Орл", null, null, null)));

        // Only uid 3 counts for removal: the empty names and offline flag still remove Boris.
        cache.remove(user(3, "", "", 0));
        assertEquals(Arrays.asList("Olga Smirnova", "Anna Ivanova"),
                names(cache.getModelList(UserItem.MODEL_CREATOR, null, null, "getName desc", null, null)));
        cache.clearData(UserItem.MODEL_CREATOR);
        // Once cleared, an empty result comes back as null, not as an empty list.
        assertNull(cache.getModelList(UserItem.MODEL_CREATOR, null, 0, 1));
    }

    @Test
    public void newerSchemaVersionDropsTheOldCacheTables() throws Exception {
        cache.putModel(user(7, "Ivan", "Li", 0));
        // Opening the helper one version higher triggers its upgrade, which must drop the UserItem
        // table created by the put above.
        SQLiteDatabase db = new DBModelCacheHelper(context, DBModelCacheHelper.DATABASE_NAME, null,
                DBModelCacheHelper.DATABASE_VERSION + 1).getWritableDatabase();
        assertEquals(0, DatabaseUtils.longForQuery(db, "SELECT count(*) FROM sqlite_master WHERE name = 'UserItem'", null));
        db.close();
    }

    @Test
    public void cachedListTaskRunsThroughTheExecutorNamedInIt() throws Exception {
        cache.putModel(user(5, "Vera", "Lis", 1));
        final List<List<UserItem>> delivered = new ArrayList<List<UserItem>>();
        new CachedListTask<UserItem>(new Delegate(), UserItem.MODEL_CREATOR, false, 10, 0) {
            @Override
            public void success(List<UserItem> result) {
                delivered.add(result);
            }
        }.start();
        // Idles the main looper until a result arrives or five seconds pass; if none comes, get(0)
        // below fails the test instead of the loop spinning forever.
        for (long end = System.currentTimeMillis() + 5000; delivered.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("Vera Lis"), names(delivered.get(0)));
    }

    /**
     * A delegate whose UI hooks do nothing; runOnUiThread runs the action at once on the calling
     * thread.
     */
    private class Delegate implements ICommonTaskDelegate {
        public Context getContext() { return context; }
        public void dismissLoadingDialog() { }
        public void showLoadingDialog() { }
        public void onNoConnection(AbstractTaskCreator taskCreator) { }
        public void onParseContentException(AbstractTaskCreator taskCreator, ParseContentException e) { }
        public void onOtherError(AbstractTaskCreator taskCreator, Throwable e) { }
        public void executeTask(AbstractTaskCreator taskCreator) { }
        public void runOnUiThread(Runnable runnable) { runnable.run(); }
    }
}
