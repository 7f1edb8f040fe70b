package by.eltafen.android.common.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.widget.ImageView;

import by.eltafen.android.common.adapter.AbstractAdapter;
import by.eltafen.android.common.util.ImageLoader;
import by.eltafen.android.common.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Loads images for adapters, keeping one CachedImage per url and one per ImageView, and decodes or
 * downloads them in an AsyncTask that writes to the app cache dir.
 */
public class ImageManager {

	private static final String TAG = ImageManager.class.getSimpleName();

	private static final int QUEUE_SIZE = 4;
	
	private static ImageManager instance;
	/*
	 * Singleton method
	 */
	private ImageManager() {
	}
	/**
	 * Lazy and unsynchronized, so the first call is expected from one thread only.
	 */
	public static ImageManager getInstance() {
		if (instance == null) {
			instance = new ImageManager();
		}
		return instance;
	}

	private AsyncTask<List<String>, Object, List<Bitmap>> currentTask;

	private List<String> cachedUrls = new ArrayList<String>();

	private List<AbstractAdapter> queueAdapter = new ArrayList<AbstractAdapter>();
	/*
	 * Fetches list
	 */
	private HashMap<AbstractAdapter, List<String>> queueUrls = new HashMap<AbstractAdapter, List<String>>();
	
	private boolean startLoad = false;
	private CacheStorage cacheStorage = new CacheStorage();

	private HashMap<ImageView, CachedImage> imageViewStorage = new HashMap<ImageView, CachedImage>();
	
	/**
	 * A url already in cacheStorage reuses its CachedImage; a url without a bitmap yet gets the
	 * temp resource and is queued again.
	 */
	public void init(AbstractAdapter adapter, String url, Integer temp, ImageView imageView) {
		initQueueAdapter(adapter);
		/*
		 * check exist url in cacheStorage
		 */
		if (cacheStorage.containsKey(url)) {
			/*
			 * get this image
			 */
			CachedImage cachedImage = cacheStorage.get(url);
			/*
			 * replace the connection of this imageView with image
			 */
			setImageView(imageView, cachedImage);
			/*
			 * try get cached bitmap
			 */
			Bitmap bitmap = cachedImage.getBitmap();
			// A null bitmap means the image is not loaded yet, so the view keeps the default and
			// the url goes back in the queue.
			if (bitmap == null) {
				cachedImage.setDefaultResource(temp);
				addToQueue(adapter, url);
			} else {
				imageView.setImageBitmap(bitmap);
			}
		} else {
			/*
			 * create new cached image
			 */
			CachedImage cachedImage = new CachedImage();
			/*
			 * set imageView to CachedImage and set CachedImage to imageViewStorage
			 */
			setImageView(imageView, cachedImage);
			/*
			 * set default resource it was previously
			 */
			cachedImage.setDefaultResource(temp);
			cachedImage.setUrl(url);
			/*
			 * add to queue for request image
			 */
			addToQueue(adapter, url);
			/*
			 * put to cacheStorage cache description of requested image
			 */
			cacheStorage.put(url, cachedImage);
		}		
	}
	
	/**
	 * Moves the adapter to the end of queueAdapter, so the last element is always the most
	 * recently used adapter.
	 */
	private void initQueueAdapter(AbstractAdapter adapter) {
		if (queueAdapter.contains(adapter)) {
			// if need set to last
			if (!queueAdapter.get(queueAdapter.size()-1).equals(adapter)) {
				queueAdapter.remove(adapter);
				queueAdapter.add(adapter);
			}
		} else {
			queueAdapter.add(adapter);
		}
	}
	/**
	 * An ImageView points to at most one CachedImage; the old link is dropped first so a recycled
	 * view is not updated with a stale image.
	 */
	private void setImageView(ImageView imageView, CachedImage cachedImage) {
		/*
		 * add this imageView to CacheImage - cachedImage, what available of this imageView
		 * cachedImage store information: url to file in cache, url for request, list of connected imageViews
		 */
		cachedImage.addImageView(imageView);
		if (imageViewStorage.containsKey(imageView)) {
			/*
			 * imageViewStorage is map what store connection between imageView and CachedImage
			 * for once imageView can set only one image
			 * incoming data new image for current imageView
			 * we need get previously cachedImage and remove current imageView from her
			 */
			CachedImage imageViewCached = imageViewStorage.get(imageView);
			imageViewCached.removeImageView(imageView);
		}
		imageViewStorage.put(imageView, cachedImage);	
	}

	/**
	 * add only url as String and current adapter to {@link ImageManager#queueUrls}
	 * @param adapter
	 * @param url
	 */
	private void addToQueue(AbstractAdapter adapter, String url) {
		List<String> urls = getQueueUrls(adapter);
		// The running task copies and clears this list under the same lock.
		synchronized (urls) {
			for (int i = urls.size(); i > QUEUE_SIZE; i--) {
				urls.remove(0);
			}
			urls.add(url);
		}
	}
	
	private List<String> getQueueUrls(AbstractAdapter adapter) {
		List<String> urls = queueUrls.get(adapter);
		if (urls == null) {
			urls = new ArrayList<String>();
			queueUrls.put(adapter, urls);
		}		
		return urls;
	}

	/**
	 * load images for last used adapter
	 */
	@SuppressWarnings("unchecked")
	public void requestNewImages(final AbstractAdapter adapter) {
		/**
		 * store last adapter for priority load images
		 */
		initQueueAdapter(adapter);
		// Cancel is cooperative: the running task stops only at its next isCancelled check, after
		// the current image.
		if (startLoad && currentTask != null && !currentTask.isCancelled()) {
			/**
			 * cancel old queue task
			 */
			currentTask.cancel(false);
		}
		List<String>  urls = getQueueUrls(adapter);
		if (urls.isEmpty()) { 
			Log.d(TAG, "empty queue");
			return;
		}
		final Context context = adapter.getContext();
		// The task clears the shared queue list on start, so urls queued later go into a new run.
		currentTask = new AsyncTask<List<String>, Object, List<Bitmap>>() {

		    /**
		     * copy of the queued urls, loaded urls are removed from it
		     */
		    private List<String> mUrls;
		    /**
		     * loaded bitmaps, in the same order as {@link #mCompleteUrls}
		     */
		    private List<Bitmap> mResults;
		    private List<String> mCompleteUrls;
		    
		    
			protected List<Bitmap> doInBackground(List<String>... lists) {
				if (lists == null || lists.length <= 0) {
					return null;
				}
				Log.d(TAG, "start task");
				List<String> list = lists[0];
				// The caller's list is emptied here, so new urls can be queued while this copy is
				// loaded.
				synchronized (list) {
					mUrls = new ArrayList<String>(list);
					list.clear();
				}
				mResults = new ArrayList<Bitmap>();
				mCompleteUrls = new ArrayList<String>();
				Bitmap bitmap;
				for (Iterator<String> iterator = mUrls.iterator(); iterator.hasNext();) {
					// On cancel the loop stops; the loaded bitmaps are still stored below and
					// delivered through onCancelled on the UI thread.
					if (isCancelled()) {
						Log.d(TAG, "isCancelled");
						break;
					}
					/**
					 * load images for last adapter
					 */
					String url = iterator.next();
					
					// cachedUrls holds urls already saved to disk; the others are downloaded and
					// resized to the largest view.
					if (!cachedUrls.contains(url)) {
						bitmap = ImageLoader.loadFromUrl(url);
						CachedImage cachedImage = cacheStorage.get(url);
						ImageView imageView = cachedImage.getBiggestImageView();
						if (imageView != null) {
							/*
							 * resize to current imagaView below LOGIC NEED TEST, EXCEPTION AND PERFORMANCE RISKS
							 */
							bitmap = resize(bitmap, imageView.getWidth(), imageView.getHeight());
						}
						try {
							String fileName = saveImageToFile(context.getCacheDir().getAbsolutePath(), bitmap, url);
							// Only a successful save marks the url as cached; a null bitmap gives
							// a null fileName.
							if (fileName != null) {
								cachedUrls.add(url);
							}
						} catch (IOException e) {
							Log.e(TAG, "cache exception", e);
						}
					} else {
						Log.d(TAG, "get from local cache");
						bitmap = loadFromFile(context.getCacheDir().getAbsolutePath(), url);
						// A missing or unreadable file removes the url, so it is downloaded again
						// on the next request.
						if (bitmap == null) {
							cachedUrls.remove(url);
						}
					}
					// mResults and mCompleteUrls grow together, so index i in one matches index i
					// in the other.
					mResults.add(bitmap);
					mCompleteUrls.add(url);
					iterator.remove();
				}
				// Runs on the background thread; a url evicted from cacheStorage during loading
				// gets a new CachedImage.
				for (int i = 0; i < mCompleteUrls.size(); i++) {
					String url = mCompleteUrls.get(i);
					CachedImage cachedImage = cacheStorage.get(url);
					if (cachedImage == null) {
						cachedImage = new CachedImage();
						cacheStorage.put(url, cachedImage);
					}
					cacheStorage.setBitmap(mResults.get(i), cachedImage);
				}
				mCompleteUrls.clear();
				return mResults;
			}
			
			@Override
			protected void onPostExecute(List<Bitmap> result) {
				Log.d(TAG, "onPost");
				if (result == null || result.isEmpty()) {
					Log.d(TAG, "result isEmpty");
				} else {
					adapter.notifyDataSetChanged();
				}
				// Cleared after delivery, so a later requestNewImages does not cancel a finished
				// task.
				startLoad = false;
			}
			
			@Override
			protected void onCancelled(List<Bitmap> result) {
				// A cancelled task delivers what it loaded the same way as a finished one.
				onPostExecute(result);
			}
			
		};
		currentTask.execute(urls);
		// Set after execute, so this flag covers the time the task is pending or running.
		startLoad = true;
	}
	
	/**
	 * scales the bitmap to the given size and recycles the source
	 * 
	 * @param bitmap
	 * @param width
	 * @param height
	 * @return
	 */
	private Bitmap resize(Bitmap bitmap, int width, int height) {
		if (bitmap == null) return null;
		// Views not yet laid out report 0 size; the bitmap is then kept at its loaded size.
		if(width > 0 && height > 0) {
			Log.d(TAG, "need resize to "+width+" : "+height );
			Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			// createScaledBitmap may hand back the source itself
			if (newBitmap != bitmap) {
				bitmap.recycle();
			}
			System.gc();
			bitmap = newBitmap;
		}
		return bitmap;
	}
	public static void asyncSaveImageToFile(final String absolutePath, final Bitmap bitmap, final String url) throws IOException {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					saveImageToFile(absolutePath, bitmap, url);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	/**
	 * With a null response the url is opened; a given stream is read and closed here. The file
	 * name is the url hash with no extension.
	 */
	public static String downloadImageToFile(String absolutePath, String imageUrl, InputStream response) throws IOException {
		InputStream in = null;
		HttpURLConnection urlConnection = null;
		FileOutputStream output = null;
		try {
			if (response == null) {
			    final URL uri = new URL(imageUrl);
			    urlConnection = (HttpURLConnection) uri.openConnection();
				in = urlConnection.getInputStream();
			} else {
				in = response;				
			}
			String imageFilePath = absolutePath+File.separator+getHashUrl(imageUrl);
			
			File file = new File(imageFilePath); 
			output = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int bufferLength = 0;
			// read returns -1 at end of stream; 0 is not expected for a blocking stream, so the
			// loop stops at either.
			while ( (bufferLength = in.read(buffer)) > 0 ) {
			    output.write(buffer, 0, bufferLength);
			}
			return imageFilePath;
		} finally {		
			try {
				if (output != null) {
					output.close();
				}
			} catch (Exception e) {
			}
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
			try {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			} catch (Exception e) {
			}
		}
	}
	
	public static String saveImageToFile(String absolutePath, Bitmap bitmap, String imageUrl) throws IOException {
		return saveImageToFile(absolutePath, bitmap, imageUrl, "");
	}
	/**
	 * The name is the url hash plus an optional ".type"; an empty or null fileType gives no
	 * extension. Returns null for a null bitmap.
	 */
	public static String saveImageToFile(String absolutePath, Bitmap bitmap, String imageUrl, String fileType) throws IOException {
		String fileName = null;
		String imageFilePath = null;
		if (bitmap != null) {
			fileName = getHashUrl(imageUrl);
			if (fileName == null) {
				return null;
			}
			Log.d(TAG, "file image : "+absolutePath+File.separator+fileName);
			if (fileType != null && !fileType.equals("")) {
				fileType = "." + fileType;
				fileName += fileType;
			}
			File file = new File(absolutePath, fileName); 
			OutputStream output = new FileOutputStream(file);
			try {
				// PNG ignores the quality value, so 100 has no effect on size.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
				output.flush();
			} finally {
				output.close();
			}
			System.gc();
			imageFilePath = absolutePath+File.separator+fileName;
		}		
		return imageFilePath;
	}

	public static Bitmap loadFromFile(String absolutePath, String imageUrl) {
		String hashUrl = getHashUrl(imageUrl);
		Bitmap bitmap = null;
		if (hashUrl != null) {
			bitmap = ImageLoader.loadFromFile(absolutePath+File.separator+hashUrl);
		}
		return bitmap;
	}

	public static Bitmap loadFromResource(Context context, String imageUrl) {
		return ImageLoader.loadFromResources(context, imageUrl);
	}
	
	/**
	 * Each byte is written as hex without zero padding, so 0x0A becomes "a" and hashes can be
	 * shorter than 32 chars. Returns null when MD5 cannot be used.
	 */
	public static String getHashUrl(String imageUrl) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(imageUrl.getBytes());
			byte[] messageDigest = digest.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < messageDigest.length; ++i) {
				sb.append(Integer.toHexString(messageDigest[i] & 0xFF));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
		} catch (StackOverflowError e) {
		}
		return null;
	}

	public static void shareImageToGallery(Context context, String absolutePath) {
		MediaScannerConnection.scanFile(context, new String[] { absolutePath }, null, null);
	}
}
