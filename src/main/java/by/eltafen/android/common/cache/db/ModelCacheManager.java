package by.eltafen.android.common.cache.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import by.eltafen.android.common.cache.annotation.Cache;
import by.eltafen.android.common.cache.model.ICacheModel;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.common.util.StringUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Caches models in SQLite, a table per model class made from {@link DBModelCacheHelper}'s template.
 * Each {@link Cache} getter of the model is a column of the same name, so selections and sorts name
 * getters ("getOwnerId=1", "getDate desc").
 */
public class ModelCacheManager {

    /**
     * get only works when the application context answers this name with a ModelCacheManager.
     */
    public static final String MODEL_CACHE_MANAGER = "+++ Model cache manager +++";

    private static final String TAG = ModelCacheManager.class.getSimpleName();

    /**
     * The column a filter text is looked up in.
     */
    private static final String SEARCH_COLUMN = "getSearchKeywords";

    private final DBModelCacheHelper helper;

    /**
     * Getter columns per model class, worked out once per class.
     */
    private final Map<Class<?>, Map<String, Method>> columns = new HashMap<Class<?>, Map<String, Method>>();

    /**
     * Classes whose CREATE has already been issued by this manager.
     */
    private final Set<Class<?>> tables = new HashSet<Class<?>>();

    public ModelCacheManager(Context context) {
        helper = new DBModelCacheHelper(context, DBModelCacheHelper.DATABASE_NAME, null, DBModelCacheHelper.DATABASE_VERSION);
    }

    public static ModelCacheManager get(Context context) {
        return (ModelCacheManager) context.getApplicationContext().getSystemService(MODEL_CACHE_MANAGER);
    }

    /**
     * The cached models that match the selection and, when given, hold the filter text in their
     * search keywords, sorted and paged; null when there are none.
     */
    public synchronized <T extends BaseModel> List<T> getModelList(BaseModel.ICreator<T> creator, String selection, String filterArg,
            String orderBy, Integer offset, Integer count) {
        // The creator is run on an empty JSON object only to learn the model class, which names
        // the table.
        Class<?> type = creator.create(new JSONObject()).getClass();
        String table = ensureTable(type);
        String[] selectionArgs = null;
        // The filter is ignored when the model has no search keywords column.
        if (filterArg != null && getColumns(type).containsKey(SEARCH_COLUMN)) {
            String filter = SEARCH_COLUMN + " LIKE ?";
            // The caller's selection is put in parentheses, so an OR inside it stays under the
            // AND.
            selection = selection == null ? filter : "(" + selection + ") AND " + filter;
            // The filter text is transliterated and matched anywhere in the keywords, as "%" +
            // text + "%".
            selectionArgs = new String[]{"%" + StringUtil.translit(filterArg) + "%"};
        }
        String limit = null;
        if (offset != null || count != null) {
            // SQLite's "offset,count" form, where -1 means no limit. Offset 20 alone gives
            // "20,-1"; count 10 alone gives "0,10".
            limit = (offset == null ? 0 : offset) + "," + (count == null ? -1 : count);
        }
        Cursor cursor = helper.getReadableDatabase().query(table, new String[]{DBModelCacheHelper.JSON_COL_NAME}, selection,
                selectionArgs, null, null, orderBy, limit);
        ArrayList<T> list = new ArrayList<T>();
        try {
            while (cursor.moveToNext()) {
                list.add(creator.create(new JSONObject(cursor.getString(0))));
            }
        } catch (JSONException e) {
            Log.e(TAG, e);
        } finally {
            cursor.close();
        }
        return list.isEmpty() ? null : list;
    }

    public <T extends BaseModel> List<T> getModelList(BaseModel.ICreator<T> creator, String orderBy, Integer offset, Integer count) {
        return getModelList(creator, null, null, orderBy, offset, count);
    }

    public synchronized void putModelList(List<? extends ICacheModel> models) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // One transaction for the whole list, so a failure part way stores none of it. The nested
        // putModel calls take the same lock again, which Java allows on the same thread.
        db.beginTransaction();
        try {
            for (ICacheModel model : models) {
                putModel(model);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores the model, replacing the one with the same ID.
     */
    public synchronized void putModel(ICacheModel model) {
        String table = ensureTable(model.getClass());
        ContentValues values = new ContentValues();
        values.put(DBModelCacheHelper.ID_COL_NAME, model.getID());
        values.put(DBModelCacheHelper.JSON_COL_NAME, model.getJson());
        values.put(DBModelCacheHelper.DATE_COL_NAME, model.getDate());
        for (Map.Entry<String, Method> column : getColumns(model.getClass()).entrySet()) {
            try {
                Object value = column.getValue().invoke(model);
                // Every value is stored as its text, whatever the column type; a null value is
                // stored as SQL NULL.
                values.put(column.getKey(), value == null ? null : value.toString());
            } catch (Exception e) {
                Log.e(TAG, column.getKey(), e);
            }
        }
        // The replace depends on the key or unique constraint that the table template puts on the
        // ID column.
        helper.getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void remove(ICacheModel model) {
        helper.getWritableDatabase().delete(ensureTable(model.getClass()), DBModelCacheHelper.ID_COL_NAME + " = ?",
                new String[]{String.valueOf(model.getID())});
    }

    public synchronized void clearData(BaseModel.ICreator<?>... creators) {
        for (BaseModel.ICreator<?> creator : creators) {
            // Deletes every row of each model's table. With no creators, nothing happens.
            helper.getWritableDatabase().delete(ensureTable(creator.create(new JSONObject()).getClass()), null, null);
        }
    }

    /**
     * In the background, makes the cached models that match the selection (all when it is null) the
     * given ones: these are stored and the others deleted.
     */
    public <T extends BaseModel> void asyncFullUpdate(final List<T> list, final BaseModel.ICreator<T> creator, final String selection) {
        // A null list leaves the cache as it is; an empty list deletes the matching rows.
        if (list == null) {
            return;
        }
        // A new thread for each call. Updates run one at a time under the manager's lock, in the
        // order they take it, which need not be the order of the calls.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fullUpdate(list, creator, selection);
            }
        }).start();
    }

    public <T extends BaseModel> void asyncFullUpdate(List<T> list, BaseModel.ICreator<T> creator) {
        asyncFullUpdate(list, creator, null);
    }

    private synchronized <T extends BaseModel> void fullUpdate(List<T> list, BaseModel.ICreator<T> creator, String selection) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // The selection takes no arguments, so it must be complete SQL. The delete and the
            // inserts share one transaction, so a failure while storing also undoes the delete.
            db.delete(ensureTable(creator.create(new JSONObject()).getClass()), selection, null);
            for (T model : list) {
                // Each model must be an ICacheModel. Any other model throws ClassCastException on
                // its own thread, and the update is rolled back.
                putModel((ICacheModel) model);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Creates the model's table on first use and gives its name.
     */
    private String ensureTable(Class<?> type) {
        // The table is named by the simple class name, so two model classes with the same simple
        // name share one table.
        String table = type.getSimpleName();
        // add is true only the first time a class is seen by this manager.
        if (tables.add(type)) {
            StringBuilder extra = new StringBuilder();
            for (Map.Entry<String, Method> column : getColumns(type).entrySet()) {
                extra.append(", ").append(column.getKey()).append(' ')
                        .append(ConvertReturnType.getFieldType(column.getValue().getReturnType().getSimpleName()));
            }
            String create = String.format(DBModelCacheHelper.CREATE_FILES_TABLE_SQL, table);
            // The template must end with ")": that character is cut off so the getter columns join
            // the column list, "(..., json ...)" becoming "(..., json ..., getOwnerId ...)".
            helper.getWritableDatabase().execSQL(create.substring(0, create.length() - 1) + extra + ")");
        }
        return table;
    }

    /**
     * The model's {@link Cache} getters of a storable type, and those of {@link ICacheModel}, by
     * name; the JSON is stored in its own column.
     */
    private Map<String, Method> getColumns(Class<?> type) {
        Map<String, Method> result = columns.get(type);
        if (result == null) {
            result = new LinkedHashMap<String, Method>();
            // getMethods includes public inherited methods, so getters of superclasses and
            // interfaces count too.
            for (Method method : type.getMethods()) {
                boolean cached = method.isAnnotationPresent(Cache.class) || isCacheModelGetter(method);
                // Only getters with no arguments whose return type ConvertReturnType maps to a
                // column type; the others are skipped.
                if (cached && method.getParameterTypes().length == 0 && !"getJson".equals(method.getName())
                        && ConvertReturnType.getFieldType(method.getReturnType().getSimpleName()) != null) {
                    result.put(method.getName(), method);
                }
            }
            columns.put(type, result);
        }
        return result;
    }

    private static boolean isCacheModelGetter(Method method) {
        try {
            // Matched by name with no parameters, so any such method named like one of
            // ICacheModel's methods counts.
            return ICacheModel.class.getMethod(method.getName()) != null;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
