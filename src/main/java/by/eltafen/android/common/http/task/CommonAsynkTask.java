/*
 * Base for AsyncTasks that load one value from a client object in the background and route the
 * outcome to a delegate on the UI thread. startLoad launches the task once with the client from
 * getInstance, and doInBackground passes that client to load. Failures are recorded in fields
 * instead of being thrown. onPostExecute then checks these fields in a fixed order: connection
 * problem, then parse error, then other error. It calls success only when none of them is set.
 */
package by.eltafen.android.common.http.task;

import android.app.Activity;
import android.os.AsyncTask;

import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.ICommonTaskDelegateHandleNoConnection;
import by.eltafen.android.common.http.exception.InternetConnectionException;
import by.eltafen.android.common.http.exception.ParseContentException;
import by.eltafen.android.common.http.task.support.IExecute;
import by.eltafen.android.common.util.Log;

public abstract class CommonAsynkTask<C,T> extends AsyncTask<C, Object, T> {
	
	private boolean mShowLoading = false;
	
	/**
	 * Set on the background thread when load throws InternetConnectionException. It takes priority
	 * over every other outcome in onPostExecute.
	 */
	private boolean mConnectionProblem = false;
	
	/**
	 * Chooses between the full no-connection path, which is the delegate callback plus the
	 * optional handler, and the optional handler alone.
	 */
	private boolean mCheckInternetConnection = false;
	
	/**
	 * Guards startLoad, so that execute runs at most once for each instance.
	 */
	private boolean isStarted = false;
	
	private ICommonTaskDelegate mDelegate;

    private AbstractTaskCreator taskCreator;

    private Throwable mOtherError;

    private ParseContentException mParseContentException;

    private InternetConnectionException internetConnectionException;

    /**
     * Becomes true only after success has actually been called.
     */
    private boolean isSuccessfulFinish = false;

    private boolean isFinishActivity = false;

	/**
	 * Creates a task with no loading dialog, no connection check and no delegate.
	 */
	public CommonAsynkTask() {
		this(false, false, null);
	}

    public static final String RUN_SERIAL_EXECUTOR = "SERIAL_EXECUTOR";

    public static final String RUN_THREAD_POOL_EXECUTOR = "THREAD_POOL_EXECUTOR";

    public CommonAsynkTask(boolean showLoading, boolean checkInternetConnection, ICommonTaskDelegate delegate) {
		mShowLoading = showLoading;
        mDelegate = delegate;
        mCheckInternetConnection = checkInternetConnection;
    }

	@Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Showing the loading dialog needs a non-null delegate, because the delegate is called
        // here without a check.
        if (mShowLoading) {
            mDelegate.showLoadingDialog();
        }
    }

	@Override
    protected T doInBackground(C... params) {
        Log.d("task_tracker", "task inbg");
        // Only the first parameter is used. With no parameters, the result is null, and success
        // still receives that null if no error was recorded.
        if (params != null && params.length > 0 && !isFinishActivity) {
            try {
                return load(params[0]);
            } catch (InternetConnectionException e) {
                internetConnectionException = e;
                mConnectionProblem = true;
            }
        }
        return null;
    }
	
	@Override
	protected void onPostExecute(T result) {
		Log.d("task_tracker", "task end");
		// The dialog is dismissed before any outcome callback, whichever outcome applies.
		if (mShowLoading) {  
			mDelegate.dismissLoadingDialog();
		}
		if (mConnectionProblem) {
			// With checking on, the delegate's onNoConnection runs and is then followed by the
			// optional handler. With checking off, only the optional handler is told, if the
			// delegate implements it.
			if (mCheckInternetConnection) {
				onNoConnection();
			} else {
				if (mDelegate instanceof ICommonTaskDelegateHandleNoConnection) {
					((ICommonTaskDelegateHandleNoConnection) mDelegate).onHandleNoConnection(taskCreator);
				}
			}
        } else if (mParseContentException != null) {
			onParseContentException(mParseContentException);
            // The parse error is cleared after it has been reported; the other-error field is left
            // as it is.
            mParseContentException = null;
        } else if (mOtherError != null) {
            onOtherError(mOtherError);
        } else {
			// For an Activity delegate, success is skipped while the activity is finishing, and
			// isSuccessfulFinish then stays false.
			if (mDelegate instanceof Activity) {
				Activity activity = (Activity) mDelegate;
				if (!activity.isFinishing()) {
					success(result);
                    isSuccessfulFinish = true;
                }
			} else {
				success(result);
                isSuccessfulFinish = true;
            }
		}
	}
	
	protected void onOtherError(Throwable otherError) {
        mDelegate.onOtherError(taskCreator, otherError);
    }
	
	/**
	 * Meant to be called from load on the background thread; onPostExecute reads the value
	 * afterwards.
	 */
	public void setOtherError(Throwable error) {
		mOtherError = error;
	}
	
	/**
	 * Unlike the other error paths, this one tolerates a null delegate.
	 */
	public void onNoConnection() {
        if (mDelegate != null) {
            mDelegate.onNoConnection(taskCreator);
            if (mDelegate instanceof ICommonTaskDelegateHandleNoConnection) {
                ((ICommonTaskDelegateHandleNoConnection) mDelegate).onHandleNoConnection(taskCreator);
            }
		}
    }
	
	/**
	 * Wraps any cause in a new ParseContentException, so a later call replaces the earlier one.
	 */
	public void setParseContentException(Throwable throwable) {
		mParseContentException = new ParseContentException(throwable);
	}
	
	public ParseContentException getParseContentException() {
		return mParseContentException;
	}
	
	public boolean isCheckInternetConnection() {
        return mCheckInternetConnection;
    }
	
	public void onParseContentException(ParseContentException parseContentException) {
        mDelegate.onParseContentException(taskCreator, parseContentException);
	}

    /**
     * Runs on the background thread with the client from getInstance. The subclasses shown here
     * store parse and other failures through the setters and return null, and let only
     * InternetConnectionException escape.
     */
    public abstract T load(C httpClient) throws InternetConnectionException;

    /**
     * Called on the UI thread, and only when no error was recorded.
     */
    public abstract void success(T data);
	
	public void startLoad() {
        Log.d("task_tracker", "task start");
		if (!isStarted) {
			isStarted = true;
			// Uses AsyncTask's default execute; getExecutor is not consulted on this path.
			execute(getInstance());
		}
	}

    /**
     * Returns null here; the HTTP subclass overrides it to supply an optional executor.
     */
    protected IExecute<C> getExecutor() {
        return null;
    }

    protected abstract C getInstance();

    public boolean isStarted() {
        return isStarted;
    }

    /**
     * Lets subclasses that override startLoad keep the once-only guard.
     */
    protected void setStarted(boolean started) {
        isStarted = started;
    }

    public boolean isSuccessfulFinished() {
        return isSuccessfulFinish;
    }

    public AbstractTaskCreator getTaskCreator() {
        return taskCreator;
    }

    public void setTaskCreator(AbstractTaskCreator taskCreator) {
        this.taskCreator = taskCreator;
    }

    protected ICommonTaskDelegate getDelegate() {
        return mDelegate;
    }

    public InternetConnectionException getInternetConnectionException() {
        return internetConnectionException;
    }
}
