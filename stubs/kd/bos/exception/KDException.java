// Stand-in for the platform's runtime exception: message is the error code plus its formatted pattern.
package kd.bos.exception;

public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(errorCode.code + ": " + String.format(errorCode.message, args), cause);
	}
}
