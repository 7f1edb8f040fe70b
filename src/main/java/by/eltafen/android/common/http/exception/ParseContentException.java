/*
 * Checked Throwable that wraps JSON or status failures. Tasks store it through
 * setParseContentException and report it to their delegate once the background step has finished.
 */
package by.eltafen.android.common.http.exception;

public class ParseContentException extends Throwable {

	public ParseContentException() {
		super();
	}

	public ParseContentException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ParseContentException(String detailMessage) {
		super(detailMessage);
	}

	public ParseContentException(Throwable throwable) {
		super(throwable);
	}

	private static final long serialVersionUID = 5390007874342523153L;

}
