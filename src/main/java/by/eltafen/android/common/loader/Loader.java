package by.eltafen.android.common.loader;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.widget.BaseAdapter;

import by.eltafen.android.common.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads values by key one at a time, caching results in an LRU cache and failures in an error map.
 */
@SuppressLint("NewApi")
public abstract class Loader<V, T, P> {
	
	public static final String TAG = "Loader";
	public interface IApply<V, T> {
		void apply(V view, T t);
	}
	
	public interface Callback<P,T> {
		void success(T t);
		
		P getParams();
		
		void onError(Throwable e);
	}
	
	private ExecutorService poolExecutor;
	
	private Handler handler;
	
	public enum BindResult {
		LOADING,
		DONE,
		ERROR
	}
	
	private Map<P, Throwable> mErrorStorage;
	
	/**
	 * Its size limit is measured in the units returned by sizeOf.
	 */
	private LruCache<P, T> mStorage;
	
	private int mQueueSize = 0;
	
	/**
	 * Newest requests sit at index 0; only the first mQueueSize are kept.
	 */
	private List<Callback<P, T>> mQueue;
	
	private Callback<P,T> currentCallback;
	
	public abstract T load(P params) throws Throwable;
	
	/**
	 * queueSize caps pending requests; maxSize is the cache limit in sizeOf units.
	 */
	public Loader(int queueSize, int maxSize) {
		mStorage = new LruCache<P, T>(maxSize) {
			
			@Override
			protected int sizeOf(P key, T value) {
				return Loader.this.sizeOf(key, value);
			}
		};
		mErrorStorage = Collections.synchronizedMap(new HashMap<P, Throwable>());
		mQueue = Collections.synchronizedList(new ArrayList<Callback<P, T>>());
		poolExecutor = Executors.newSingleThreadExecutor();
		mQueueSize = queueSize;
		// The handler binds to the constructing thread's looper, so results are delivered there.
		handler = new Handler();
	}

	/**
	 * Bind value with caching
	 * @param v - view for apply t
	 * @param applyInterface - how apply value to view
	 * @param params - key of the value to load
	 * @return DONE if the value was cached, ERROR if loading failed before, LOADING otherwise
	 */
	public BindResult bind(final V v, final IApply<V, T> applyInterface, final P params) {
		Log.d(TAG, mStorage.size() + " " + mQueue.size() + " " + mErrorStorage.size());
		T t = mStorage.get(params);
		if (t != null) {
			applyInterface.apply(v, t);
			return BindResult.DONE;
		}
		// A key that failed once is never retried until destroy clears the errors.
		if (mErrorStorage.containsKey(params)) {
			return BindResult.ERROR;
		}
		// Errors are ignored here; the failure is only seen through ERROR on a later bind.
		Callback callback = new Callback<P, T>() {

			@Override
			public void success(T t) {
				applyInterface.apply(v, t);
			}

			@Override
			public P getParams() {
				return params;
			}

			@Override
			public void onError(Throwable e) {
				
			}
			
		};
		addToQueue(params, callback);
		proceed();
		Log.d(TAG, mStorage.size() + " " + mQueue.size() + " " + mErrorStorage.size());
		return BindResult.LOADING;
	}
	
	/**
	 * Bind value with caching; the adapter is notified when loading completes.
	 * @param adapter - adapter to notify after the value is loaded
	 * @param v - view for receive
	 * @param applyInterface - how apply value to view
	 * @param params - key of the value to load
	 * @return DONE if the value was cached, ERROR if loading failed before, LOADING otherwise
	 */
	public BindResult bind(final BaseAdapter adapter, final V v, final IApply<V, T> applyInterface, final P params) {
		Log.d(TAG, mStorage.size() + " " + mQueue.size() + " " + mErrorStorage.size());
		T t = mStorage.get(params);
		if (t != null) {
			applyInterface.apply(v, t);
			return BindResult.DONE;
		}
		if (mErrorStorage.containsKey(params)) {
			return BindResult.ERROR;
		}
		// On success the adapter is redrawn so the next bind finds the cached value.
		Callback callback = new Callback<P, T>() {

			@Override
			public void success(T t) {
				adapter.notifyDataSetChanged();
			}

			@Override
			public P getParams() {
				return params;
			}

			@Override
			public void onError(Throwable e) {
				
				
			}
			
		};
		addToQueue(params, callback);
		proceed();
		Log.d(TAG, mStorage.size() + " " + mQueue.size() + " " + mErrorStorage.size());
		return BindResult.LOADING;
	}

	private void addToQueue(P params, Callback<P, T> callback) {
		Callback<P, T> exists = null;
		for (Callback<P, T> callable : mQueue) {
			// A request for a key already queued keeps the old callback, so the new view and apply
			// are dropped.
			if (callable.getParams().equals(params)) {
				exists = callable;
				break;
			}
		}
		if (exists == null) {
			mQueue.add(0, callback);
		}  else {
			mQueue.remove(exists);
			mQueue.add(0, exists);
		}
		// The oldest request is dropped when the limit is passed, e.g. with queueSize 10 the
		// eleventh pending request removes the last one.
		if (mQueue.size() > mQueueSize) {
			mQueue.remove(mQueue.size() - 1);
		}
	}
	
	private void proceed() {
		// Only one load runs at a time; the next starts when the current one has been delivered.
		if (mQueue.isEmpty() || currentCallback != null) {
			return;
		}
		currentCallback = mQueue.get(0);
		poolExecutor.execute(new Runnable() {
			
			@Override
			public void run() {
				Object result;
				try {
					// Any Throwable, not only exceptions, is caught and passed on as the outcome.
					result = load(currentCallback.getParams());
				} catch (Throwable e) {
					result = e;
				}
				final Object outcome = result;
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// Null fields mean destroy ran while loading, so the result is dropped.
						if (currentCallback == null || mQueue == null) {
							return;
						}
						mQueue.remove(currentCallback);
						P params = currentCallback.getParams();
						if (outcome instanceof Throwable) {
							if (mErrorStorage == null) {
								return;
							}
							if (params != null) {
								mErrorStorage.put(params, (Throwable)outcome);
							}
							currentCallback.onError((Throwable)outcome);
						} else {
							T t = (T) outcome;
							if (mStorage == null) {
								return;
							}
							if (params != null) {
								mStorage.put(params, t);
							}
							currentCallback.success(t);
						}
						currentCallback = null;
						proceed();
					}
				});
			}
		});
	}
	
	/**
	 * The loader cannot be used after this, since the queue and caches are set to null and its
	 * thread is shut down.
	 */
	public void destroy() {
		mQueue.clear();
		mQueue = null;
		mStorage.evictAll();
		mStorage = null;
		mErrorStorage.clear();
		mErrorStorage = null;
		currentCallback = null;
		poolExecutor.shutdown();
		System.gc();
	}

	/**
	 * Cost of one cached value, in the same units as maxSize.
	 */
	public abstract int sizeOf(P key, T value);
}
