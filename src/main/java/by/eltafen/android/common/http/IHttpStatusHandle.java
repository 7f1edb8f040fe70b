/*
 * Callbacks that report the outcome of a request to a URL, together with its status code.
 */
package by.eltafen.android.common.http;

public interface IHttpStatusHandle {
	
	public void success(String url, Integer statusCode);
	
	public void error(String url, Integer statusCode);

}
