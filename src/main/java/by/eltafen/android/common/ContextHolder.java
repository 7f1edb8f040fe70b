package by.eltafen.android.common;

import android.content.Context;

/**
 * Holds the application context for code that has no Context of its own; the application sets it.
 */
public class ContextHolder {

    private static final ContextHolder INSTANCE = new ContextHolder();

    private Context context;

    /**
     * One shared holder; getContext gives null until setContext has been called.
     */
    public static ContextHolder getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
