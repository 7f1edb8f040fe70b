/*
 * Loads a URL through the HttpClient's loadXml, passing the stored IXmlHandler and the
 * connection-check flag, and returns the result cast to T. XML pull, status, I/O, parser setup and
 * SAX failures are handed to setParseContentException and the method returns null;
 * InternetConnectionException alone propagates to the caller.
 */
package by.eltafen.android.common.http.task;

import by.eltafen.android.common.http.HttpClient;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.exception.InternetConnectionException;
import by.eltafen.android.common.http.exception.InvalidStatusException;
import by.eltafen.android.common.http.xml.IXmlHandler;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public abstract class XmlHttpAsynkTask<T> extends CommonHttpAsynkTask<T> {

	private IXmlHandler mXmlHandler;
	
	public XmlHttpAsynkTask(String url, boolean showLoading,
			boolean checkInternetConnection, ICommonTaskDelegate delegate, IXmlHandler xmlHandler) {
		super(url, showLoading, checkInternetConnection, delegate);
		mXmlHandler = xmlHandler;
	}
	
	public XmlHttpAsynkTask(String url, IXmlHandler xmlHandler) {
		super(url);
		mXmlHandler = xmlHandler;
	}

	@Override
	public T load(final HttpClient httpClient) throws InternetConnectionException {
		try {
			// The cast to T is unchecked, so a result of another type is not caught here but only
			// where the caller uses it as T.
			return (T) httpClient.loadXml(getUrl(), mXmlHandler, isCheckInternetConnection());
		} catch (XmlPullParserException e) {
			setParseContentException(e);
		} catch (InvalidStatusException e) {
			setParseContentException(e);
		} catch (IOException e) {
			setParseContentException(e);
		} catch (ParserConfigurationException e) {
			setParseContentException(e);
		} catch (SAXException e) {
			setParseContentException(e);
		}
		// Reached only after one of the caught exceptions, so null here means the load failed.
		return null;
	}

}
