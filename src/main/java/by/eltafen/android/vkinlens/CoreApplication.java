/*
 * Application class that sets up the shared image loader, the HTTP client and extra service
 * lookups. Its bitmap content handler first reads a url's bitmap from the cache directory. Urls
 * under the app's own host are rendered by applying a photo effect to the current bitmap; other
 * urls are downloaded, sometimes framed, and saved back to the cache. The current name, path and
 * bitmap are set from outside through setCurrentName and setCurrentBitmap and are read by loader
 * threads. onCreate empties the cache directory and adds a rule that spaces out requests to the VK
 * API method endpoint.
 */
package by.eltafen.android.vkinlens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.net.Uri;
import android.widget.ImageView;

import by.eltafen.android.common.ContextHolder;
import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.http.HttpClient;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.IHttpRule;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.common.ui.UiUtil;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.common.util.image.ImageManager;
import by.eltafen.android.vk.common.VkErrorHandler;
import by.eltafen.android.vkinlens.photo.EffectFactory;
import by.eltafen.android.vkinlens.photo.MediaUtils;
import by.eltafen.android.vkinlens.photo.PhotoEffect;

import com.google.android.imageloader.BitmapContentHandler;
import com.google.android.imageloader.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

public class CoreApplication extends by.eltafen.android.common.CoreApplication {

	private String mCurrentName;

	private Uri mCurrentPath;
	/**
	 * Source image for effect renders. It is replaced or recycled inside mCurrentBitmapLock, and
	 * it is reloaded from mCurrentPath when the content handler finds it recycled.
	 */
	private Bitmap mCurrentBitmap;
	private final Object mCurrentBitmapLock = new Object();
	
	private static long MIN_MEMORY = Math.min(ImageLoader.DEFAULT_CACHE_SIZE, 5 * 1024 * 1024);

	private  ModelCacheManager modelCacheManager;
	
	private VkErrorHandler mVkErrorHandler;
	
	@Override
	protected ImageLoader createImageLoader(Context context) {
		// The loader gets its bitmaps from the handler built by createBitmapContentHandler and
		// uses the default cache size.
		ImageLoader imageLoader = new ImageLoader(5, null, createBitmapContentHandler(context), null, ImageLoader.DEFAULT_CACHE_SIZE, null);
		imageLoader.setResizeService(new ImageLoader.IResizeService() {
			
			@Override
			public String resize(ImageView imageView, String url) {
				if (ImageLoader.isUri(url)) {
					return url;
				}
				if (url.startsWith("http://vkinlens.com/")) {
					if (mCurrentBitmap == null) {
						return url;
					}
					return url;
				}
				return url;
			}
		});
		return imageLoader;
	}
	
	/**
	 * Maps a url to alternative urls. They are tried in order when downloading that url throws
	 * FileNotFoundException.
	 */
	private HashMap<String, String[]> mapResizer = new HashMap<String, String[]>();
	
	public void setCurrentName(String currentName, Uri path) {
		mCurrentName = currentName;
		mCurrentPath = path;
	}
	
	/**
	 * Recycles the old bitmap through MediaUtils.clear unless the same object is passed again.
	 * Clearing it in that case would destroy the bitmap that was just stored.
	 */
	public void setCurrentBitmap(Bitmap bitmap) {
		synchronized (mCurrentBitmapLock) {
			if (mCurrentBitmap != null) {
				if (mCurrentBitmap != bitmap) {
					MediaUtils.clear(mCurrentBitmap);
				}
			}
			mCurrentBitmap = bitmap;
		}
	}

	private int secondBitmap;
	public void setSecondBitmap(int bitmap) {
		secondBitmap = bitmap;
	}
	
	/**
	 * Clears the current bitmap unless it is the given one, but leaves the field pointing at it.
	 * The content handler then sees isRecycled and reloads the image from mCurrentPath.
	 */
	public void clearCache(Bitmap bitmap) {
		synchronized (mCurrentBitmapLock) {
			if (mCurrentBitmap != bitmap) {
				MediaUtils.clear(mCurrentBitmap);
			}
		}
	}
	
	@Override
	public boolean usePullTaskExecutor() {
		return true;
	}
	
	/**
	 * On a background thread, deletes the cached result of every effect for the current name, then
	 * clears the current bitmap. Each file name is ImageManager.getHashUrl of the effect url plus
	 * "/" plus the name, inside getCacheDir.
	 */
	public void clearCache() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (mCurrentName != null) {
						List<PhotoEffect> photoEffects = EffectFactory.getPhotoEffects();
						File cacheDirectory = getCacheDir();
						for (PhotoEffect photoEffect : photoEffects) {
							String url = photoEffect.getImageUrl() + "/" + mCurrentName;
							String hashName = ImageManager.getHashUrl(url);
							String filePath = cacheDirectory.getPath() + File.separator + hashName;
							Log.d("CoreApplication", "delete file : " + filePath);
							File currentCopy = new File(filePath);
							if (currentCopy.exists()) {
								if (currentCopy.delete()) {
									Log.d("CoreApplication", "deleted file : " + filePath);
								}
							}
						}
						// The path stays, so an effect asked for later reloads the recycled bitmap from it.
						setCurrentName(null, mCurrentPath);
					}	
					synchronized (mCurrentBitmapLock) {
						MediaUtils.clear(mCurrentBitmap);
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		modelCacheManager = new ModelCacheManager(this);
		mVkErrorHandler = new VkErrorHandler() {
			
			@Override
			public void onLogoutInBackground(Context context) {
			}
			
			@Override
			public void onLogoutFinished(Context context) {
				// After logout the start screen is opened, and the context is finished when it is
				// an activity.
				context.startActivity(new Intent(context, StartActivity.class));
				if (context instanceof Activity) {
					((Activity)context).finish();
				}
			}

			@Override
			public void onCapthaHadle(ICommonTaskDelegate callback, AbstractTaskCreator abstractTaskCreator, JSONObject jsonError) {
				
			}
		};
		// Deletes every plain file directly in the cache directory on a separate thread, so
		// bitmaps cached by an earlier run are not served again. Subdirectories and their contents
		// stay.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					File cacheDirectory = getCacheDir();
					File[] files = cacheDirectory.listFiles();
					if (files != null && files.length > 0) {
						for (File file : files) {
							if (file.isFile()) {
								file.delete();
							}
						}
					}
				} catch (Exception e) {
				}
				
			}
		}).start();
		
		HttpClient.getInstance().addRule(new IHttpRule() {

			// Start time of the request in flight, or -1 once its response has been handled. It is
			// volatile so that execute and response see each other's writes.
			private volatile long vkRequestTime = -1;
			
			@Override
			public boolean matches(HttpUriRequest request) {
				String url = request.getURI().toString();
				return url.startsWith("https://api.vkontakte.ru/method/");
			}

			@Override
			public String id() {
				return "vk_api";
			}

			@Override
			public void execute(HttpUriRequest request) {
				// wait until at least 2 seconds have passed since the previous request started
				while (vkRequestTime != -1 && System.currentTimeMillis() - vkRequestTime < 2000L) {
					for (int i = 0; i < 500; i++) {
					}
				}
				vkRequestTime = System.currentTimeMillis();
			}

			@Override
			public String encoding() {
				return "UTF-8";
			}

			@Override
			public void response(String content) {
				// Holds the response until at least 1 second after the request started, then frees
				// the slot. Example: a request starts at t=0 and content arrives at t=300ms; this
				// spins until t=1000ms and resets to -1, so the next execute goes ahead at once.
				// If nothing resets it, execute waits until t=2000ms.
				while (System.currentTimeMillis() - vkRequestTime < 1000L) {
					for (int i = 0; i < 500; i++) {
					}
				}
				vkRequestTime = -1;
			}
		});
	}
	
	@Override
	protected BitmapContentHandler createBitmapContentHandler(final Context context) {
		return new BitmapContentHandler() {

			@Override
			public Bitmap getContent(URLConnection urlConnection)
					throws IOException {
				String pathDirectory = getCacheDir().getAbsolutePath();
				String url = urlConnection.getURL().toString();

				// A url already saved in the cache directory is returned here, with no network or
				// effect work.
				Bitmap bitmap = ImageManager.loadFromFile(pathDirectory, url);

				if (bitmap != null)
				{
					return bitmap;
				}
				
				if (url.startsWith("http://vkinlens.com/") && mCurrentBitmap != null) {
					PhotoEffect photoEffect = EffectFactory.getPhotoEffect(url.substring("http://vkinlens.com/".length(), url.indexOf("/", "http://vkinlens.com/".length())));
					Bitmap finalBitmap = null;
					Log.d("PhotoEditor", "apply effect");
					// One lock covers the effect, the reload below and the clearing in
					// setCurrentBitmap and clearCache, so no thread draws from a recycled bitmap.
					synchronized (mCurrentBitmapLock) {
						// If clearCache or setCurrentBitmap has recycled the bitmap, it is
						// reloaded from mCurrentPath before the effect is drawn.
						if (mCurrentBitmap == null || mCurrentBitmap.isRecycled()) {
							mCurrentBitmap = ImageLoader.getCorrectlyOrientedImage(ContextHolder.getInstance().getContext(), mCurrentPath, 0.5, false, true);
						}
						finalBitmap = photoEffect.getEffect().apply(mCurrentBitmap, false, false);
						// Results are cached only while a current name is set. After clearCache
						// sets the name to null, every request recomputes the effect.
						if (mCurrentName != null) {
							Log.d("PhotoEditor", "apply effect save to file");
							ImageManager.asyncSaveImageToFile(pathDirectory, finalBitmap, url);
						}
						Log.d("PhotoEditor", "return result");
					}
					bitmap = finalBitmap;
				} else {
					// Urls ending in fullscreen are framed by imageWithMirror and are not saved to
					// the cache.
					if (url.endsWith("fullscreen")) {
						bitmap = super.getContent(urlConnection);
						bitmap = imageWithMirror(bitmap);
					} else {
						try {
							Log.xd(CoreApplication.this, url);
							bitmap = super.getContent(urlConnection);
						} catch (FileNotFoundException e) {
							// try the alternative urls registered for this one
							if (bitmap == null && mapResizer.containsKey(url)) {
								String[] urls = mapResizer.get(url);
								// Stops at the first alternative that yields a bitmap. An
								// alternative that throws FileNotFoundException is skipped; any
								// other IOException ends the whole load.
								for (int c = 0; bitmap == null && c < urls.length; c++) {
									Log.xd(CoreApplication.this, "load another " + urls[c]);
									String protocol = ImageLoader.getProtocol(urls[c]);
									URLStreamHandler handler = ImageLoader.get(CoreApplication.this).getURLStreamHandler(protocol);
									URLConnection connection = new URL(null, urls[c], handler).openConnection();
									connection.setConnectTimeout(10000);
									try {
										bitmap = super.getContent(connection);
									} catch (FileNotFoundException e2) {
									}
								}
							}
							if (bitmap == null) {
								// When no alternative gives a bitmap, the bundled resource named
								// pc is returned and is not cached.
								bitmap = ImageManager.loadFromResource(CoreApplication.this, "pc");
								return bitmap;
							}
						}
						
						// Urls containing ===/=== are never written to the cache directory.
						if (!url.contains("===/===")) {
							ImageManager.saveImageToFile(pathDirectory, bitmap, url);
						}
					}
				}

				return bitmap;
			}
		};
	}
	
	/**
	 * Frames the bitmap in black. The canvas is getDp(this, 2) larger in each dimension and the
	 * image is drawn getDp(this, 1) in from the top-left corner. Example: a 100x80 bitmap with
	 * getDp(this, 1)=2 becomes 104x84. The input bitmap is cleared, so callers must use only the
	 * result.
	 */
	protected Bitmap imageWithMirror(Bitmap bitmap) {
		Bitmap borderBitmap = Bitmap.createBitmap(bitmap.getWidth() + UiUtil.getDp(this, 2), bitmap.getHeight() + UiUtil.getDp(this, 2), bitmap.getConfig());
		Canvas c = new Canvas(borderBitmap);
		c.drawColor(Color.BLACK);
		c.drawBitmap(bitmap, UiUtil.getDp(this, 1), UiUtil.getDp(this, 1), null);
		MediaUtils.clear(bitmap);
		return borderBitmap;
	}

	/**
	 * Builds a strip as wide as the bitmap and getDp(this, 48) tall. The bitmap is flipped
	 * vertically because scaling by (1,-1) and then translating by its height puts its bottom row
	 * at the top. The mask_100_12 pattern is then applied with DST_OUT, which removes strip pixels
	 * where the mask is opaque. Finally the shadow resource is drawn over the top 9 pixel rows.
	 */
	private Bitmap getMirror(Bitmap bitmap) {
		Bitmap bmOverlay = Bitmap.createBitmap(bitmap.getWidth(), UiUtil.getDp(this, 48), bitmap.getConfig());
		
		Matrix matrix = new Matrix();  
	    matrix.setScale(1, -1);  
	    matrix.postTranslate(0, bitmap.getHeight());  
		Canvas c = new Canvas(bmOverlay);
		Paint paint = new Paint();
	    c.drawBitmap(bitmap, matrix , paint);
	    
		Paint p = new Paint();
		Bitmap image = ImageManager.loadFromResource(this, "mask_100_12");
		p.setShader(new BitmapShader(image,
				Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		p.setColor(Color.BLACK);
		// distanationIn for Bitmap image , distanationOut for its
		// complement
		
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        
		c.drawRect(0, 0, bmOverlay.getWidth(), bmOverlay.getHeight(), p);
		
		image = ImageManager.loadFromResource(this, "shadow");
		
	
		p.setShader(new BitmapShader(image,
				Shader.TileMode.REPEAT, Shader.TileMode.CLAMP));
		p.setXfermode(null);
		c.drawRect(0, 0, bmOverlay.getWidth(), 9, p);
		return bmOverlay;
	}

	/**
	 * Returns the model cache manager and the VK error handler under these string keys; any other
	 * name goes to the platform lookup.
	 */
	@Override
	public Object getSystemService(String name) {
		if ("+++ Model cache manager +++".equals(name)) {
			return modelCacheManager;
		} else if ("VkErrorHandler_service".equals(name)) {
			return mVkErrorHandler;
		}
		return super.getSystemService(name);
	}

}
