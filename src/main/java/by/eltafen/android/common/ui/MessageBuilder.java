package by.eltafen.android.common.ui;

import android.content.Context;
import android.content.DialogInterface;

import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.common.util.StringUtil;

/**
 * Builds the messages shared by all screens.
 */
public class MessageBuilder {

    /**
     * Says that there is no connection and offers to run the task again.
     */
    public static void buildNoConnection(Context context, final AbstractTaskCreator taskCreator) {
        // A null context, as from a detached fragment, shows nothing, and the task is not run
        // again.
        if (context == null) {
            return;
        }
        DialogBuilder.createBuilder(context)
                .setMessage(StringUtil.getStringResource("error_internet_connnection", context))
                .setPositiveButton(StringUtil.getStringResource("repeat", context), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Starts the same task creator again, so it must allow being started more
                        // than once.
                        taskCreator.start();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }
}
