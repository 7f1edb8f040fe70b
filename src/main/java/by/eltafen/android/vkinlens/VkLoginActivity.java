/*
 * Runs VK sign-in inside a WebView. It loads the authorization page and passes every URL seen at
 * page start, link override and page finish to VkOAuthHelper.proceedRedirectURL, together with the
 * success runnable. When the helper accepts a URL, the WebView is hidden. A loading dialog opens
 * at each page start and is dismissed on finish only for URLs the helper does not accept.
 */
package by.eltafen.android.vkinlens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import by.eltafen.android.common.util.Log;
import by.eltafen.android.vkinlens.vk.VkOAuthHelper;

public class VkLoginActivity extends XActivity {

	private static final String TAG = VkLoginActivity.class.getSimpleName();

	private WebView mWebView;

	/**
	 * When run, it ends the activity with RESULT_OK and no data, so the caller learns only that
	 * login succeeded.
	 */
	private Runnable success = new Runnable() {
		
		@Override
		public void run() {
			setResult(Activity.RESULT_OK);
			finish();
		}
	};
	
	/**
	 * Lint suppression for the JavaScript setting below, which the login page uses.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);
        
        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setPluginsEnabled(true);
        mWebView.setWebViewClient(new VkWebViewClient());
        // Requests response_type=token, so the access token comes back in the redirect URL that
        // the helper parses.
        mWebView.loadUrl("https://oauth.vk.com/authorize?client_id=YOUR_CLIENT_ID&scope=photos,messages,offline,friends,wall&redirect_uri=http://oauth.vk.com/blank.html&display=touch&response_type=token");

	}
	
	private class VkWebViewClient extends WebViewClient {

	    /**
	     * Creates a new VkWebViewClient.
	     */
	    public VkWebViewClient() {
	    }

	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap bitmap) {
	    	Log.d(TAG, "page started");
	    	// Shown for every page start, including the redirect; only onPageFinished ever
	    	// dismisses it.
	    	showLoadingDialog();
	        // For a URL the helper accepts, the view is hidden so the redirect page is never
	        // shown.
	        if (VkOAuthHelper.proceedRedirectURL(url, success)) {
	        	view.setVisibility(View.INVISIBLE);
	            Log.d(TAG, "Parsing url");
	        }
	    }
	    
	    /**
	     * Returning true stops the WebView loading the URL, so an accepted redirect is consumed
	     * here and not loaded.
	     */
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	Log.d(TAG, "overr");
	        boolean result = false;
	        if (VkOAuthHelper.proceedRedirectURL(url, success)) {
	        	Log.d(TAG, "overr redr");
	        	view.setVisibility(View.INVISIBLE);
	            Log.d(TAG, "Parsing url");
	            result = true;
	        }
	        return result;
	    }
	    
	    @Override
	    public void onReceivedError(WebView view, int errorCode,
	    		String description, String failingUrl) {
	    	super.onReceivedError(view, errorCode, description, failingUrl);
	    	Log.d(TAG, "error");
	    }

	    @Override
	    public void onPageFinished(WebView view, String url) {
	    	super.onPageFinished(view, url);
	    	Log.d(TAG, "finish");
	    	// A URL holding HTML-escaped "&amp;" is reloaded with plain "&" so its parameters can
	    	// be parsed; the loading dialog stays open for the reload.
	    	if (url.contains("&amp;")) {
	    		String newUrl = url.replace("&amp;", "&");
		    	Log.d(TAG, "overr after replace");
	    		view.loadUrl(newUrl);
	    		return;
	    	}
	    	
	    	// Non-redirect pages close the dialog. For an accepted redirect the dialog stays up
	    	// while the helper handles it.
	    	if (!VkOAuthHelper.proceedRedirectURL(url, success)) {
	    		dismissLoadingDialog();
	    	}
	    }
	}

}
