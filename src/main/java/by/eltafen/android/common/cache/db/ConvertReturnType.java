/*
 * Maps a Java type's simple name to the SQLite column type keyword, or to null for a type it does
 * not know.
 */
package by.eltafen.android.common.cache.db;

import java.util.ArrayList;
import java.util.List;

/**
 * class for convert return type for database storing types
 */
public class ConvertReturnType {

    /**
     * Matching is by exact simple name: "long" gives INTEGER and "boolean" gives VARCHAR, while
     * "java.lang.String" or "Short" give null. The lists are rebuilt on every call.
     */
    public static String getFieldType(String returnedType) {

        List<String> mVarchar = new ArrayList<String>();
        mVarchar.add(Boolean.class.getSimpleName());
        mVarchar.add(boolean.class.getSimpleName());
        mVarchar.add("String");

        List<String> mInteger = new ArrayList<String>();
        mInteger.add(Integer.class.getSimpleName());
        mInteger.add(int.class.getSimpleName());
        mInteger.add(Long.class.getSimpleName());
        mInteger.add(long.class.getSimpleName());

        List<String> mReal = new ArrayList<String>();
        mReal.add(Double.class.getSimpleName());
        mReal.add(double.class.getSimpleName());

        if (mVarchar.contains(returnedType)) {
            return "VARCHAR";
        } else if (mInteger.contains(returnedType)) {
            return "INTEGER";
        } else if (mReal.contains(returnedType)) {
            return "REAL";
        } else {
            return null;
        }
    }
}
