/*
 * Sends HTTP requests through one shared Apache client and turns replies into strings, JSON
 * objects or arrays, model objects or XML handler results. URLs become requests through a
 * replaceable builder, which makes a form POST when the query holds a non-empty post parameter and
 * a GET otherwise. The string and XML paths can serve a reply from a file in the app's files
 * directory while that file is young enough, and write fresh replies there. Each request passed to
 * either execute method sits in a shared list while in flight so that cancel can abort it. A
 * matching rule may adjust the request before sending and later sees string results.
 */
package by.eltafen.android.common.http;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import by.eltafen.android.common.ContextHolder;
import by.eltafen.android.common.http.cookie.DefaultCookieStore;
import by.eltafen.android.common.http.exception.InternetConnectionException;
import by.eltafen.android.common.http.exception.InvalidStatusException;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.http.xml.IXmlHandler;
import by.eltafen.android.common.http.xml.XmlManager;
import by.eltafen.android.common.util.ConnectivityUtils;
import by.eltafen.android.common.util.IOUtils;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.common.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Obtained only through getInstance, since the constructor is private, so the connection pool,
 * cookie store, rules, handlers and gzip flag are shared by all callers.
 */
public class HttpClient {

	private static final String TAG = HttpClient.class.getSimpleName();

	/**
	 * Twenty seconds in milliseconds, used both as the connect timeout and as the socket read
	 * timeout.
	 */
	public static final int SO_TIMEOUT = 20 * 1000;

	private static HttpClient instance;

	/**
	 * Built once in the constructor and set on every request that goes through execute or
	 * executeAsXml, replacing any User-Agent the caller set.
	 */
	private String userAgent;

	/**
	 * Once set, it receives every response and takes the place of the built-in check that throws
	 * InvalidStatusException for codes other than 200; the body then reaches the result handler
	 * whatever the status.
	 */
	public interface IStatusHandler {
		void handle(HttpUriRequest pRequest, HttpResponse pHttpResponse);
	}

	private IStatusHandler mStatusHandler;

	private static final String USER_AGENT_START = "Mozilla/5.0 (Linux; U; Android ";
	private static final String USER_AGENT_DIVIDER = "; ";
	private static final String USER_AGENT_BUILD = " Build/";
	private static final String USER_AGENT_END = ") AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";

	private DefaultHttpClient client;

	/**
	 * Requests now in flight. Access is guarded by synchronizing on the list itself, because
	 * execute may run on several threads while cancel drains it.
	 */
	private List<HttpUriRequest> listRequest;

	/**
	 * Configures HTTP/1.1 with UTF-8 as the content charset, no Expect: 100-continue handshake,
	 * and the same timeout for connect and read. Plain http on port 80 and https on 443 share a
	 * thread-safe connection manager, so the single client can serve concurrent calls.
	 */
	private HttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpVersion version = HttpVersion.HTTP_1_1;
		HttpProtocolParams.setVersion(params, version);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		params.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE,
				false);
		HttpConnectionParams.setConnectionTimeout(params, SO_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		sslSocketFactory
				.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

		ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
				schemeRegistry);

		client = new DefaultHttpClient(cm, params);
		// The custom cookie store is installed only when a context is already held; otherwise the
		// client keeps its own default store.
		if (ContextHolder.getInstance().getContext() != null) {
			DefaultCookieStore cookieStore = new DefaultCookieStore();
			client.setCookieStore(cookieStore);
		}

		listRequest = new ArrayList<HttpUriRequest>();

		// For example, release 4.4 with locale en_US gives "Mozilla/5.0 (Linux; U; Android 4.4;
		// en-US; <device> Build/<id>) AppleWebKit/533.1 ..."; SHTRICH joins language and country.
		userAgent = USER_AGENT_START + Build.VERSION.RELEASE
				+ USER_AGENT_DIVIDER + Locale.getDefault().getLanguage()
				+ SHTRICH + Locale.getDefault().getCountry()
				+ USER_AGENT_DIVIDER + Build.DEVICE + USER_AGENT_BUILD
				+ Build.ID + USER_AGENT_END;

		Log.d(TAG, "userAgent:" + userAgent);

	}

	/**
	 * Lazy init under the class lock, so two threads calling this for the first time at once get
	 * the same instance.
	 */
	public static synchronized HttpClient getInstance() {
		if (instance == null) {
			instance = new HttpClient();
		}
		return instance;
	}

    /**
     * Returns null when the JSON load yields null; otherwise the creator builds the model from the
     * loaded object.
     */
    public BaseModel loadAsModel(String url, BaseModel.ICreator creator) throws JSONException, InternetConnectionException, InvalidStatusException {
        JSONObject result = loadJSONObject(url);
        return result == null ? null : creator.create(result);
    }

	public JSONObject loadJSONObject(String url) throws JSONException,
			InternetConnectionException, InvalidStatusException {
		return loadJSONObject(url, null);
	}

	/**
	 * The request comes from the current builder, so a URL with a post parameter is sent as a form
	 * POST. An OutOfMemoryError while loading is caught, a garbage collection is requested and
	 * null is returned; a null reply also gives null, while malformed text makes the JSONObject
	 * constructor throw JSONException.
	 */
	public JSONObject loadJSONObject(String url, ICacheContent pCacheContent)
			throws JSONException, InternetConnectionException,
			InvalidStatusException {
		JSONObject result = null;
		HttpRequestBase httpGet = createRequest(url);
		String response;
		try {

			response = executeAsString(httpGet, pCacheContent);

		} catch (OutOfMemoryError pE) {
			System.gc();
			return result;
		}
		if (response != null) {
			result = new JSONObject(response);
		}

		return result;
	}

    /**
     * DefaultRequestBuilder unless replaced through setRequestBuilder; every URL-based load except
     * loadXml goes through it.
     */
    private IRequestBuilder requestBuilder = new DefaultRequestBuilder();

    public HttpRequestBase createRequest(String url) {
        return requestBuilder.build(url);
    }

    public void setRequestBuilder(IRequestBuilder pRequestBuilder) {
        requestBuilder = pRequestBuilder;
    }

    public static interface IRequestBuilder {

        public HttpRequestBase build(String url);

    }

    /**
     * isBufferedReaderHandler picks how execute delivers the body. With true, execute wraps the
     * stream in a BufferedReader, gunzipped or decoded as needed, calls handle(BufferedReader) and
     * closes the stream afterwards. With false, handle(HttpEntity, InputStream) gets the raw
     * stream, and execute does not close it.
     */
    public static abstract class AbstractResultHandler {

        /**
         * Errors met while reading are stored here rather than thrown, since handle declares no
         * checked exceptions; executeAsXml reads this field after the call and rethrows it.
         */
        public Throwable e;

        public boolean isBufferedReaderHandler() {
            return true;
        }

        public Object handle(HttpEntity entity, InputStream pInputStream) {
            return null;
        }

        public abstract Object handle(BufferedReader bufferedReader);
    }

    public static class DefaultRequestBuilder implements IRequestBuilder {

        @Override
        public HttpRequestBase build(String url) {
            HttpRequestBase request;
            Uri uri = Uri.parse(url);
            String isPostRequest = uri.getQueryParameter("post");
            if (!StringUtil.isEmpty(isPostRequest)) {
                HttpPost httpPost = new HttpPost(url.split("\\?")[0]);
                // Names come from getQueryParameters, so each is posted once, with the first value
                // getQueryParameter finds for it; later values of a repeated name are dropped.
                Set<String> parametersNames = getQueryParameters(uri);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
                        parametersNames.size());
                for (String name : parametersNames) {
                    if (name.equals("post")) {
                        continue;
                    }
                    String value = uri.getQueryParameter(name);
                    // Before Jelly Bean getQueryParameter left '+' undecoded, so it is turned into
                    // a space here to match the newer platforms.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && value != null) {
                        value = value.replace("+", " ");
                    }
                    nameValuePairs.add(new BasicNameValuePair(name, value));
                }
                try {
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                request = httpPost;
            } else {
                request = new HttpGet(url);
            }
            return request;
        }

    }

    /**
     * Reads the whole body line by line and rejoins the lines with the platform line separator, so
     * a body without a final newline gains one and \r\n endings become the local separator. An
     * IOException stops the reading; the text read so far is still returned and the error is kept
     * in e.
     */
    private AbstractResultHandler defaultResultHandler = new AbstractResultHandler() {

        @Override
        public Object handle(BufferedReader bufferedReader) {
            StringBuilder sb = new StringBuilder();
            String line = null;
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line).append(
                            System.getProperty("line.separator"));
                }
            } catch (IOException pE) {
                e = pE;
            }
            String resultRequest = sb.toString();

            Log.d(TAG, "-RESPONSE:" + resultRequest);
            return resultRequest;
        }
    };

	/**
	 * Return a set of the unique query parameter names in this Uri.
	 * 
	 * Multiple occurrences of the same parameter name are only returned once.
	 * 
	 * @return a set of decoded names
	 */
	public static Set<String> getQueryParameters(Uri pUri) {
		// Opaque URIs such as mailto:a@b have no hierarchical query, so they give an empty set, as
		// do URIs without any query.
		if (pUri.isOpaque()) {
			return Collections.emptySet();
		}
		String query = pUri.getEncodedQuery();
		if (query == null) {
			return Collections.emptySet();
		}

		// LinkedHashSet keeps names in first-seen order and drops repeats.
		Set<String> names = new LinkedHashSet<String>();
		int start = 0;
		do {
			int next = query.indexOf('&', start);
			int end = (next == -1) ? query.length() : next;

			// An '=' beyond the current '&' belongs to a later pair, so the name then runs to end;
			// for "a&b=1" the first name is "a", not "a&b", and the second is "b".
			int separator = query.indexOf('=', start);
			if (separator > end || separator == -1) {
				separator = end;
			}

			String name = query.substring(start, separator);
			names.add(Uri.decode(name));

			// Move start past the next '&'.
			start = end + 1;
		} while (start < query.length());

		return Collections.unmodifiableSet(names);
	}

	public JSONArray loadJSONArray(String url) throws JSONException,
			InternetConnectionException, InvalidStatusException {
		return loadJSONArray(url, null);
	}

	/**
	 * A null or empty URL returns null without sending any request.
	 */
	public JSONArray loadJSONArray(String url, ICacheContent pCacheContent)
			throws JSONException, InternetConnectionException,
			InvalidStatusException {
		JSONArray result = null;
		if (!StringUtil.isEmpty(url)) {
			HttpUriRequest httpGet = createRequest(url);
			String response = executeAsString(httpGet, pCacheContent);
            if (response != null) {
			    result = new JSONArray(response);
            }
		}

		return result;
	}

	/**
	 * Goes through the request builder and the optional cache, with no connectivity check.
	 */
	public String load(String pUrl, ICacheContent pCacheContent)
			throws InternetConnectionException, InvalidStatusException {
		HttpUriRequest request = createRequest(pUrl);
		return executeAsString(request, pCacheContent);
	}

	/**
	 * With cache content, a file whose age (now minus last-modified, in milliseconds) is at most
	 * getExpiration() is returned unless isRefreshCache() asks for a reload. E.g. with an
	 * expiration of 60000, a file modified 45 s ago is served from disk, and one modified 75 s ago
	 * is fetched again and overwritten.
	 */
	public String executeAsString(HttpUriRequest pHttpGet,
			boolean pCheckInternetConnection, Context context, ICacheContent pCacheContent)
			throws InternetConnectionException, InvalidStatusException {
        if (context == null) {
            context = ContextHolder.getInstance().getContext();
        }
		String result;
		if (pCacheContent != null) {
			// The cache path is the files directory, a separator, "http_client_cache_" and
			// getFileName(); a name of feed gives <files>/http_client_cache_feed.
			String appDataDirPath = context.getFilesDir()
					.getAbsolutePath();
			String dirPath = appDataDirPath + File.separator
					+ "http_client_cache_" + pCacheContent.getFileName();
			File localFile = new File(dirPath);
			if (localFile.exists()) {
				if (!pCacheContent.isRefreshCache()) {
					long currentTime = System.currentTimeMillis();
					long fileLastModifiedTime = localFile.lastModified();
					long period = currentTime - fileLastModifiedTime;
					long needPeriod = pCacheContent.getExpiration();
					if (period <= needPeriod) {
						Log.d(TAG, "gets from cache");
						try {
							result = IOUtils
									.readString(new FileInputStream(localFile));
						} catch (FileNotFoundException e) {
							result = (String) execute(pHttpGet,
									pCheckInternetConnection, context,
									defaultResultHandler);
						} catch (IOException pE) {
							result = (String) execute(pHttpGet,
									pCheckInternetConnection, context,
									defaultResultHandler);
						}
						return result;
					}
				}
				Log.d(TAG, "expirate");
				Log.d(TAG, "load " + pHttpGet.getURI().getPath());
				Log.d(TAG, "cache");
				result = (String) execute(pHttpGet, pCheckInternetConnection, context, defaultResultHandler);
				try {
					// A failed or impossible write deletes the stale file so that a partial or
					// outdated copy is not read as fresh later.
					if (!IOUtils.write(localFile, result.getBytes("UTF-8"))) {
						localFile.delete();
					}
				} catch (UnsupportedEncodingException e) {
					localFile.delete();
				}
			} else {
				Log.d(TAG, "load " + pHttpGet.getURI().getPath());
				Log.d(TAG, "cache");
				result = (String) execute(pHttpGet, pCheckInternetConnection, context, defaultResultHandler);
				try {
					// For a file that did not exist before, it is deleted only if the failed write
					// left one behind, and an encoding error changes nothing.
					if (!IOUtils.write(localFile, result.getBytes("UTF-8"))
							&& localFile.exists()) {
						localFile.delete();
					}
				} catch (UnsupportedEncodingException pE) {
					
				}

			}
		} else {
			result = (String) execute(pHttpGet, pCheckInternetConnection,
					context, defaultResultHandler);
		}
		return result;
	}

	/**
	 * Only controls whether Accept-Encoding: gzip is sent; the success path of execute gunzips by
	 * Content-Encoding alone.
	 */
	private boolean isGzipEnabled = false;

	/**
	 * Runs one request end to end: optional connectivity check, standard headers, registration for
	 * cancel, the first matching rule, the HTTP call, the status check and then the result
	 * handler. IOExceptions are rethrown as InternetConnectionException, and the request leaves
	 * listRequest on every exit.
	 */
	public Object execute(HttpUriRequest pHttpGet,
			boolean pCheckInternetConnection, Context context,
			AbstractResultHandler pResultHandler)
			throws InternetConnectionException, InvalidStatusException {
		if (pCheckInternetConnection) {
			boolean isOnline;
            // Without a context, connectivity is checked through the no-argument
            // ConnectivityUtils.isOnline().
            if (context == null) {
                context = ContextHolder.getInstance().getContext();
                isOnline = ConnectivityUtils.isOnline();
            } else {
                isOnline = ConnectivityUtils.isOnline(context);
            }
			if (!isOnline) {
				throw new InternetConnectionException();
			}
		}
		pHttpGet.setHeader("Accept", "*/*");
		pHttpGet.setHeader("User-Agent", userAgent);

		HttpResponse response = null;
		// Registered before any network work so that cancel can abort it while it connects or
		// reads.
		synchronized (listRequest) {
			listRequest.add(pHttpGet);
		}
		try {
			// Only the first rule whose matches() is true runs, and it may change the request
			// before sending; the same rule can later supply the charset and receive the string
			// result.
			IHttpRule rule = executeRule(pHttpGet);
			// The system property vk.api (e.g. http://127.0.0.1:8047) points the API host at a stand-in server.
			String api = System.getProperty("vk.api");
			if (api != null && pHttpGet.getURI().toString().startsWith("https://api.vkontakte.ru")) {
				((HttpRequestBase) pHttpGet).setURI(java.net.URI.create(api + pHttpGet.getURI().toString().substring("https://api.vkontakte.ru".length())));
			}
			Log.xd(this, pHttpGet);

            if (isGzipEnabled) {
                pHttpGet.addHeader("Accept-Encoding", "gzip");
            }

            response = client.execute(pHttpGet);
            // The entity is taken before branching because both the error branch and the result
            // handler read from it.
            int statusCode = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // With a status handler, no status is checked here, so non-200 bodies flow on to the
            // result handler like any other.
            if (mStatusHandler != null) {
				mStatusHandler.handle(pHttpGet, response);
			} else if (statusCode != 200) {
				String resultRequest;
				// The error body is decoded as gzip only when gzip was requested and the server
				// says it used it, and is always read as text, whatever the result handler.
				Header errorEncoding = response.getFirstHeader("Content-Encoding");
				if (isGzipEnabled && errorEncoding != null
						&& errorEncoding.getValue().equalsIgnoreCase("gzip")) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(
							new GZIPInputStream(entity.getContent())), 8192);
					resultRequest = (String) defaultResultHandler.handle(reader);
				} else {
					resultRequest = EntityUtils.toString(entity);
				}

				Log.xe(this, response.getStatusLine().getReasonPhrase()
						+ " " + resultRequest);
				throw new InvalidStatusException(response.getStatusLine()
						.getReasonPhrase(), statusCode, resultRequest);
			}

            InputStream inputStream = entity.getContent();
            Header contentEncoding = response
                    .getFirstHeader("Content-Encoding");
			Object result;
            try {
				// Charset choice: gzip bodies are decoded with the platform default charset, other
				// bodies with the rule's encoding when it gives one, else the platform default.
				if (pResultHandler.isBufferedReaderHandler()) {
					BufferedReader bufferedReader = null;
					if (contentEncoding != null
							&& contentEncoding.getValue().equalsIgnoreCase(
									"gzip")) {
						// GZIPInputStream reads the gzip header on construction, so a body marked
						// gzip that is not gzip fails here with an IOException, which surfaces as
						// InternetConnectionException.
						GZIPInputStream zis = new GZIPInputStream(inputStream);
						bufferedReader = new BufferedReader(
								new InputStreamReader(zis), 8192);
					} else {
						if (rule != null && rule.encoding() != null) {
							bufferedReader = new BufferedReader(
									new InputStreamReader(inputStream, rule.encoding()), 8192);
						} else {
							bufferedReader = new BufferedReader(
									new InputStreamReader(inputStream), 8192);
						}
					}
					result = pResultHandler.handle(bufferedReader);
				} else {
					result = pResultHandler.handle(entity, inputStream);
				}
				// Only String results reach the rule, so the XML streaming handler, which returns
				// the reader, never passes its result to it.
				if (rule != null && result instanceof String) {
					rule.response((String)result);
				}

				if (pResultHandler.isBufferedReaderHandler()) {
					inputStream.close();	
				}
				
				return result;
			} finally {
				if (pResultHandler.isBufferedReaderHandler()) {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
						}
					}
				}
			}
		} catch (InvalidStatusException pE) {
			throw pE;
		} catch (IOException e) {
			throw new InternetConnectionException(e);
		}  finally {
			synchronized (listRequest) {
				listRequest.remove(pHttpGet);
			}
		}

	}

	public String executeAsString(HttpUriRequest pHttpGet)
			throws InternetConnectionException, InvalidStatusException {
		return executeAsString(pHttpGet, null);
	}

	public String executeAsString(HttpUriRequest pHttpGet,
			ICacheContent pCacheContent) throws InternetConnectionException,
			InvalidStatusException {
		// Convenience overloads: no connectivity check by default, and a null context is later
		// replaced by the one in ContextHolder.
		return executeAsString(pHttpGet, false, pCacheContent);
	}

	public String executeAsString(HttpUriRequest pHttpGet,
			boolean pCheckInternetConnection, ICacheContent pCacheContent)
			throws InternetConnectionException, InvalidStatusException {
		return executeAsString(pHttpGet, pCheckInternetConnection,
				null, pCacheContent);
	}

    /**
     * Builds a plain GET directly, bypassing the request builder, so a post query parameter stays
     * in the URL instead of making a POST.
     */
    public Object loadXml(String pUrl, final IXmlHandler pXmlHandler)
            throws XmlPullParserException, IOException, InternetConnectionException, ParserConfigurationException, SAXException {
        HttpGet httpGet = new HttpGet(pUrl);
        return executeAsXml(httpGet, pXmlHandler, false);
    }

    public Object loadXml(String pUrl, final IXmlHandler pXmlHandler, ICacheContent cacheContent, Context context)
            throws XmlPullParserException, IOException, InternetConnectionException, ParserConfigurationException, SAXException {
        HttpGet httpGet = new HttpGet(pUrl);
        return executeAsXml(httpGet, pXmlHandler, false, cacheContent, context);
    }

    public Object loadXml(String pUrl, final IXmlHandler pXmlHandler, boolean pCheckInternetConnection)
            throws XmlPullParserException, IOException, InternetConnectionException, ParserConfigurationException, SAXException {
        HttpGet httpGet = new HttpGet(pUrl);
        return executeAsXml(httpGet, pXmlHandler, pCheckInternetConnection, null);
    }

    public Object loadXml(String pUrl, final IXmlHandler pXmlHandler, boolean pCheckInternetConnection, Context context)
            throws XmlPullParserException, IOException, InternetConnectionException, ParserConfigurationException, SAXException {
        HttpGet httpGet = new HttpGet(pUrl);
        return executeAsXml(httpGet, pXmlHandler, pCheckInternetConnection, context);
    }

    public Object executeAsXml(HttpUriRequest pHttpPost,
			IXmlHandler pXmlHandler) throws XmlPullParserException,
            IOException, InternetConnectionException, ParserConfigurationException, SAXException {
		return executeAsXml(pHttpPost, pXmlHandler, false);

	}

	public Object executeAsXml(HttpUriRequest pHttpPost,
			IXmlHandler pXmlHandler, boolean pCheckInternetConnection)
			throws XmlPullParserException, IOException,
			InternetConnectionException, ParserConfigurationException,
			SAXException {
		return executeAsXml(pHttpPost, pXmlHandler, pCheckInternetConnection, null);
	}

    public Object executeAsXml(HttpUriRequest pHttpPost,
                               final IXmlHandler pXmlHandler, boolean pCheckInternetConnection, Context context)
            throws XmlPullParserException, IOException,
            InternetConnectionException, ParserConfigurationException,
            SAXException {
        return executeAsXml(pHttpPost, pXmlHandler, pCheckInternetConnection, null, context);
    }

	/**
	 * Without cache content the stream is parsed as it arrives. With it, the freshness rules of
	 * executeAsString apply, except that a fresh file is parsed straight from disk and a network
	 * reply is first read in full as text. Streaming parser errors are rethrown from
	 * resultHandler.e; in the cache paths the parser throws directly.
	 */
	public Object executeAsXml(HttpUriRequest pHttpPost,
			final IXmlHandler pXmlHandler, boolean pCheckInternetConnection,
			ICacheContent pCacheContent, Context context) throws XmlPullParserException,
			IOException, InternetConnectionException,
			ParserConfigurationException, SAXException {
		pHttpPost.setHeader("Accept", "*/*");
		pHttpPost.setHeader("User-Agent", userAgent);
		// This handler feeds the reader into the XML parser and returns the reader only as a
		// non-null marker. The parsed value comes from pXmlHandler.getResult(); an error kept in
		// e is thrown below instead.
		AbstractResultHandler resultHandler = new AbstractResultHandler() {
			@Override
			public Object handle(BufferedReader bufferedReader) {
				try {
					XmlManager.callListener(bufferedReader, pXmlHandler);
				} catch (IOException pE) {
					e = pE;
				} catch (XmlPullParserException pE) {
					e = pE;
				} catch (ParserConfigurationException pE) {
					e = pE;
				} catch (SAXException pE) {
					e = pE;
				}
				return bufferedReader;
			}
		};

        Object result;

		if (pCacheContent != null) {
            // As in the string path, a null context falls back to ContextHolder; a fresh network
            // result is read as text, parsed and then written to the cache file.
            if (context == null) {
                context = ContextHolder.getInstance().getContext();
            }
            String appDataDirPath = context.getFilesDir().getAbsolutePath();
			String dirPath = appDataDirPath + File.separator + "http_client_cache_" + pCacheContent.getFileName();
			File localFile = new File(dirPath);
			if (localFile.exists()) {
				if (!pCacheContent.isRefreshCache()) {
					long currentTime = System.currentTimeMillis();
					long fileLastModifiedTime = localFile.lastModified();
					long period = currentTime - fileLastModifiedTime;
					long needPeriod = pCacheContent.getExpiration();
					if (period <= needPeriod) {
						Log.d(TAG, "gets from cache");
						// A fresh cache file is parsed from disk with no network call and no
						// connectivity check.
						XmlManager.callListener(
								new FileReader(dirPath), pXmlHandler);
						return pXmlHandler.getResult();
					}
				}
				Log.d(TAG, "expirate");
				Log.d(TAG, "load " + pHttpPost.getURI().getPath());

				result = loadXmlToCache(pHttpPost, pCheckInternetConnection, context, pXmlHandler, localFile);
			} else {
				Log.d(TAG, "load " + pHttpPost.getURI().getPath());
				result = loadXmlToCache(pHttpPost, pCheckInternetConnection, context, pXmlHandler, localFile);
			}
		} else {
            result = (Reader) execute(pHttpPost,
					pCheckInternetConnection, context, resultHandler);
		}
		// Only the streaming handler ever sets e, so after a cache path this is null and nothing
		// is thrown.
		Throwable e = resultHandler.e;
		if (e instanceof IOException) {
			throw (IOException) e;
		} else if (e instanceof XmlPullParserException) {
			throw (XmlPullParserException) e;
		} else if (e instanceof ParserConfigurationException) {
			throw (ParserConfigurationException) e;
		} else if (e instanceof SAXException) {
			throw (SAXException) e;
		}
        // In the cache paths result is the cached text, so any non-null reply also returns the
        // handler's parsed result.
        return result == null ? null : pXmlHandler.getResult();
	}

	/**
	 * Loads a fresh reply as text, parses it and then writes it to the cache file; a failed write
	 * deletes the file, so a partial file is not served later.
	 */
	private String loadXmlToCache(HttpUriRequest pHttpPost, boolean pCheckInternetConnection,
			Context context, IXmlHandler pXmlHandler, File localFile) throws XmlPullParserException,
			IOException, InternetConnectionException, ParserConfigurationException, SAXException {
		String text = (String) execute(pHttpPost, pCheckInternetConnection, context,
				defaultResultHandler);
		// Parsing comes before the write, so a reply the parser rejects throws and is never
		// cached.
		XmlManager.callListener(new StringReader(text), pXmlHandler);
		Log.d(TAG, "cache");
		if (!IOUtils.write(localFile, text.getBytes("UTF-8"))) {
			localFile.delete();
		}
		return text;
	}

	/**
	 * Callback variant: reads the whole body as a string before looking at the status and reports
	 * through pHttpStatusHandle instead of exceptions. It skips the connectivity check, the rule's
	 * encoding and any Content-Encoding; codes other than 200, 403 and 401 are only logged.
	 */
	public void execute(HttpUriRequest pHttpGet,
			IHttpStatusHandle pHttpStatusHandle)
			throws InternetConnectionException {
		synchronized (listRequest) {
			listRequest.add(pHttpGet);
		}
		pHttpGet.setHeader("Accept", "*/*");
		pHttpGet.setHeader("User-Agent", userAgent);
		HttpResponse response = null;
		try {
			executeRule(pHttpGet);
            Log.xd(this, pHttpGet);

			response = client.execute(pHttpGet);
			HttpEntity entity = response.getEntity();
			String resultRequest = IOUtils.readString(entity.getContent());
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200 || statusCode == 403) {
				pHttpStatusHandle.success(resultRequest, 200);
			} else {
				Log.d(TAG, response.getStatusLine().getReasonPhrase());
				if (statusCode == 401) {
					pHttpStatusHandle.error(resultRequest, 401);
				}
			}
		} catch (IOException e) {
			throw new InternetConnectionException();
		} finally {
			synchronized (listRequest) {
				listRequest.remove(pHttpGet);
			}
		}

	}

	/**
	 * Synchronized on the client so two cancels do not interleave. Only requests registered at
	 * that moment are aborted; a request that starts afterwards runs normally.
	 */
	public final synchronized void cancel() {
		if (listRequest != null) {
			// Counts down from the starting size while always taking index 0, so every entry
			// present at the start is removed once; the list's lock keeps other threads from
			// removing entries meanwhile.
			synchronized (listRequest) {
				for (int i = listRequest.size(); i > 0; i--) {
					HttpUriRequest request = listRequest.remove(0);
					request.abort();
				}
			}

			ClientConnectionManager clientConnectionManager = client
					.getConnectionManager();
			// Expired connections and all idle ones (idle limit 0 ms) are closed, so later
			// requests open new connections instead of reusing pooled ones.
			clientConnectionManager.closeExpiredConnections();
			clientConnectionManager.closeIdleConnections(0,
					TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * One cache entry: getFileName names the file after the http_client_cache_ prefix,
	 * isRefreshCache forces a network load even for a fresh file, and getExpiration is the largest
	 * allowed file age in milliseconds.
	 */
	public static interface ICacheContent {

		public String getFileName();

		public boolean isRefreshCache();

		public long getExpiration();
	}

	/**
	 * Created lazily by addRule and searched in insertion order by executeRule, so the earliest
	 * added matching rule wins.
	 */
	private List<IHttpRule> rules;

	private static final String SHTRICH = "-";

	/**
	 * A rule whose id equals that of one already added is ignored, so adding it again keeps the
	 * first instance.
	 */
	public void addRule(IHttpRule pRule) {
		if (rules == null) {
			rules = new ArrayList<IHttpRule>();
		}
		for (IHttpRule rule : rules) {
			if (rule.id().equals(pRule.id())) {
				return;
			}
		}
		rules.add(pRule);
	}

	/**
	 * Calls execute() on only the first matching rule and returns that rule, or null when none
	 * match or none were added.
	 */
	public IHttpRule executeRule(HttpUriRequest pRequest) {
		if (rules != null && !rules.isEmpty()) {
			for (IHttpRule rule : rules) {
				if (rule.matches(pRequest)) {
					rule.execute(pRequest);
					return rule;
				}
			}
		}
		return null;
	}

	/**
	 * Passing null brings back the built-in check that throws on codes other than 200.
	 */
	public void setStatusHandler(IStatusHandler statusHandler) {
		this.mStatusHandler = statusHandler;
	}

	public boolean isGzipEnabled() {
		return isGzipEnabled;
	}

	public void setGzipEnabled(boolean pIsGzipEnabled) {
		this.isGzipEnabled = pIsGzipEnabled;
	}

}
