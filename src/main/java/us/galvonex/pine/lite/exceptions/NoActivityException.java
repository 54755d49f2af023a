/*
 * Unchecked exception whose four constructors pass message and cause straight to RuntimeException,
 * adding no state of its own.
 */
package us.galvonex.pine.lite.exceptions;

/**
 * Exception: NoActivityException.
 */
public class NoActivityException extends RuntimeException {

	private static final long serialVersionUID = 7965990855206217526L;

	public NoActivityException() {
	}

	public NoActivityException(String detailMessage) {
		super(detailMessage);
	}

	public NoActivityException(Throwable throwable) {
		super(throwable);
	}

	public NoActivityException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
