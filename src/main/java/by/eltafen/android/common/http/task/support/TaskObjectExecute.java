package by.eltafen.android.common.http.task.support;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * Tasks started this way run in parallel, with no bound on how many threads are running at once.
 */
public class TaskObjectExecute implements IExecute<Object> {

    @Override
    public void execute(AsyncTask asynkTask, Object... params) {
        // Each task gets its own new thread, as ThreadExecute does.
        asynkTask.executeOnExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                new Thread(command).start();
            }
        }, params);
    }
}
