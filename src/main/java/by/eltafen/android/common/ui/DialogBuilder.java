package by.eltafen.android.common.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows the app's plain dialogs: messages, confirmations and option lists.
 */
public class DialogBuilder {

    /**
     * Each call gives a fresh builder.
     */
    public static AlertDialog.Builder createBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    /**
     * A list of the array's items; a null title shows none.
     */
    public static void options(Context context, Integer titleResId, int arrayResId, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = createBuilder(context);
        if (titleResId != null) {
            builder.setTitle(titleResId);
        }
        // Picking an item closes the dialog and passes the item's index to the listener.
        builder.setItems(arrayResId, listener).show();
    }

    public static void singleChooseOption(Context context, int titleResId, int arrayResId, Integer checkedItem, DialogInterface.OnClickListener listener) {
        // A null checked item passes -1, so no item starts checked.
        createBuilder(context).setTitle(titleResId)
                .setSingleChoiceItems(arrayResId, checkedItem == null ? -1 : checkedItem, listener).show();
    }

    public static void simple(Context context, String message, DialogInterface.OnClickListener listener) {
        simple(context, null, message, listener);
    }

    public static void simple(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        // With a null listener, OK just closes the dialog.
        createBuilder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).show();
    }

    public static void confirm(Context context, String title, String message, DialogInterface.OnClickListener onOk) {
        createBuilder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, onOk)
                .setNegativeButton(android.R.string.cancel, null).show();
    }
}
