/*
 * Keeps a queue of upload entities in the model cache and runs uploads through tasks built by a
 * subclass, with at most one task held in mTask at a time. A put intent stores the parcelled
 * entities in the cache and then calls tryUpload; a start intent only calls tryUpload. tryUpload
 * starts a task only when none is running and the cache still returns models; the task's success
 * callback clears mTask and calls tryUpload again, so work chains on while the cache has entries.
 * The delegate callbacks map the task's loading state to a foreground notification and any failure
 * to an ongoing error notification. Subclasses supply the task and the activity that the
 * notifications open.
 */
package by.eltafen.android.vk.common.upload;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.exception.ParseContentException;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.common.http.task.CommonAsynkTask;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.common.upload.bo.VkUploadEntity;

import com.bugsense.trace.BugSenseHandler;

import java.util.List;

import org.json.JSONObject;

public abstract class CommonUploadService extends Service implements ICommonTaskDelegate {

    private static final String TAG = CommonUploadService.class.getSimpleName();

    public static final String ACTION_UPLOAD_PUT = "by.eltafen.android.vk.ACTION_UPLOAD_PUT";

    public static final String ACTION_UPLOAD_START = "by.eltafen.android.vk.ACTION_UPLOAD_START";

    public static final String ACTION_UPLOAD_STOP = "by.eltafen.android.vk.ACTION_UPLOAD_STOP";

    public static final String ACTION_UPLOAD_REMOVE = "by.eltafen.android.vk.ACTION_UPLOAD_REMOVE";

    public static final String ACTION_UPLOAD_PROGRESS = "by.eltafen.android.vk.ACTION_UPLOAD_PROGRESS";

    public static final String ACTION_UPLOAD_CHECK = "by.eltafen.android.vk.ACTION_UPLOAD_CHECK";

    public static final String ACTION_START_AFTER_ERROR = "by.eltafen.android.vk.ACTION_START_AFTER_ERROR";

    public static final String PARAM_UPLOAD_MODELS = "models";

    public static final String PARAM_PROGRESS = "progress";

    public static final String PARAM_LOCATIONS = "locations";

    /**
     * The upload notification and the error notification both use this id, so posting one replaces
     * the other, and onDestroy cancels whichever is showing.
     */
    public static final int NOTIFICATION_ID = 42;
    /**
     * Used only as the request code of the error notification's pending intent, never as a
     * notification id.
     */
    private static final int NOTIFICATION_ERROR_ID = 666;

    /**
     * A null or cancelled task means the service is idle; tryUpload and isError both depend on
     * this.
     */
    private CommonAsynkTask mTask;

    private NotificationManager notificationManager;

    private Notification notification;
    private Notification errorNotification;

    private static final String PARAM_ERROR_TASK_INDEX = "error_task_index";
    
    @Override
	public void onCreate() {
		super.onCreate();
		// Starts the crash-reporting session that onDestroy closes.
		BugSenseHandler.initAndStartSession(this, StringUtil.getStringResource("bugsense_id", this));
		BugSenseHandler.setLocalizedNotification(StringUtil.getStringResource("app_name", this), StringUtil.getStringResource("error_title", this), StringUtil.getStringResource("error_description", this));
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts a sticky service, so there is no action
        // to read.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        String action = intent.getAction();
        if (action.equals(ACTION_UPLOAD_PUT)) {
            List<VkUploadEntity> models = intent.getParcelableArrayListExtra(PARAM_UPLOAD_MODELS);
            if (models != null) {
                // The entities go into the cache first because tryUpload reads its work from the
                // cache, not from the intent.
                ModelCacheManager.get(this).putModelList(models);
                tryUpload();
            }
        } else if (action.equals(ACTION_UPLOAD_START)) {
            tryUpload();
            // Start and remove return START_STICKY so the system restarts the service; remove does
            // nothing else here, and put falls through to the default return value.
            return START_STICKY;
        } else if (action.equals(ACTION_UPLOAD_REMOVE)) {
            return START_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public abstract CommonAsynkTask createTask(ISuccess<JSONObject> successCallBack);

    /**
     * Does nothing while a live task exists, so repeated start or put intents never run two
     * uploads at once.
     */
    public void tryUpload() {
        if (mTask == null || mTask.isCancelled()) {
            // Only whether the list is null matters here; the entities themselves are not passed
            // to the task creator.
            List<VkUploadEntity> models = ModelCacheManager.get(this).getModelList(VkUploadEntity.MODEL_CREATOR, null, 0, 1);
            if (models != null) {
                // Drops a cancelled task before a new one is created.
                mTask = null;
                executeTask(new AbstractTaskCreator() {

                    @Override
                    public CommonAsynkTask create() {
                        // mTask is assigned inside create(), so it is set only once the creator
                        // builds the task.
                        mTask = createTask(new ISuccess<JSONObject>() {
                            @Override
                            public void success(JSONObject object) {
                                // Clearing mTask before calling tryUpload again lets the guard
                                // pass and start the next task for the cache.
                                mTask = null;
                                tryUpload();
                            }
                        });
                        return mTask;
                    }
                });
            }
        }
    }

    /**
     * True when nothing is running but the cache still returns models, meaning the queued work
     * stopped without finishing.
     */
    public boolean isError() {
        return mTask == null && ModelCacheManager.get(this).getModelList(VkUploadEntity.MODEL_CREATOR, null, 0, 1) != null;
    }

    private void showErrorNotification() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // Removes the foreground upload notification before the error notification is posted under
        // the same id.
        stopForeground(true);
        if (errorNotification == null) {
            Intent startMsgIntent = new Intent(this, getActivity());
            // The activity opened from this notification receives is_error=true to tell it apart
            // from the normal upload notification, whose pending intent has request code 0.
            startMsgIntent.putExtra("is_error", true);
            // A request code other than the upload notification's 0 keeps FLAG_UPDATE_CURRENT from
            // rewriting the extras of the other pending intent.
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), NOTIFICATION_ERROR_ID, startMsgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            errorNotification = new Notification(android.R.drawable.stat_notify_error, StringUtil.getStringResource("app_name", this), System.currentTimeMillis());
            // The ongoing flag stops the user from clearing the error notification, so it stays
            // until the service cancels it.
            errorNotification.flags |= Notification.FLAG_ONGOING_EVENT;
            errorNotification.setLatestEventInfo(this, StringUtil.getStringResource("app_name", this) + ": " + StringUtil.getStringResource("error", this), StringUtil.getStringResource("uploading_error", this), contentIntent);
            errorNotification.contentIntent = contentIntent;
        }
        // Clearing the task lets a later start intent retry the upload.
        mTask = null;
        notificationManager.notify(NOTIFICATION_ID, errorNotification);
    }

    @Override
    public void runOnUiThread(Runnable r) {

    }

    @Override
    public void executeTask(AbstractTaskCreator taskCreator) {
        taskCreator.start();
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * All three failure callbacks lead to the same error notification, whatever the cause.
     */
    @Override
    public void onNoConnection(AbstractTaskCreator taskCreator) {
        showErrorNotification();
    }

    @Override
    public void onParseContentException(AbstractTaskCreator taskCreator, ParseContentException parseContentException) {
        showErrorNotification();
    }

    @Override
    public void onOtherError(AbstractTaskCreator taskCreator, Throwable pThrowable) {
        showErrorNotification();
    }

    /**
     * Shows the task's loading state as a foreground notification, built once and reused on later
     * uploads.
     */
    @Override
    public void showLoadingDialog() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (notification == null) {
            Intent startMsgIntent = new Intent(this, getActivity());
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, startMsgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification = new Notification(android.R.drawable.stat_sys_upload, StringUtil.getStringResource("app_name", this), System.currentTimeMillis());
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.setLatestEventInfo(this, StringUtil.getStringResource("app_name", this) + ": " + StringUtil.getStringResource("uploading", this), StringUtil.getStringResource("uploading_desc", this), contentIntent);
            notification.contentIntent = contentIntent;
        }
        // Running in the foreground keeps the system from killing the service while an upload is
        // in progress.
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public void dismissLoadingDialog() {
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        notificationManager.cancel(NOTIFICATION_ID);
        BugSenseHandler.closeSession(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * The activity class that both notifications open when tapped.
     */
    public abstract Class<? extends Activity> getActivity();
}
