package by.eltafen.android.vk.support;

import android.os.AsyncTask;

import by.eltafen.android.common.http.task.support.IExecute;

import java.util.concurrent.Executor;

public class TaskObjectExecute implements IExecute<Object> {

    @Override
    public void execute(AsyncTask asynkTask, Object... params) {
        // Each task gets its own new thread, as TaskStringExecute does.
        asynkTask.executeOnExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                new Thread(command).start();
            }
        }, params);
    }
}
