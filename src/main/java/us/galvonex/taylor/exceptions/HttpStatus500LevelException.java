/*
 * Subtype of HttpStatusException that hands the status code, message and optional cause to its
 * parent without adding state.
 */
package us.galvonex.taylor.exceptions;

/**
 * HTTP Status has a 500 level code.
 */
public class HttpStatus500LevelException extends HttpStatusException {

	private static final long serialVersionUID = 8425948489875802471L;

	public HttpStatus500LevelException(int statusCode, String message) {
		super(statusCode, message);
	}

	public HttpStatus500LevelException(Throwable cause, int statusCode,
			String message) {
		super(cause, statusCode, message);
	}

}
