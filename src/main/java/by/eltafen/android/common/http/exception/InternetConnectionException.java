/*
 * Checked Throwable that task load methods throw when the network cannot be reached.
 * CommonAsynkTask catches it in the background step and turns it into the no-connection path on
 * the UI thread.
 */
package by.eltafen.android.common.http.exception;

public class InternetConnectionException extends Throwable {

	public InternetConnectionException() {
		super();
	}

	public InternetConnectionException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public InternetConnectionException(String detailMessage) {
		super(detailMessage);
	}

	public InternetConnectionException(Throwable throwable) {
		super(throwable);
	}

	private static final long serialVersionUID = -3763637289670898224L;

}
