/*
 * Defines the library's unchecked exception, with constructors for a message, a cause or both, and
 * two forms that build the message with String.format.
 */
package kd.bos.algo;

import kd.sdk.annotation.SdkPublic;

/**
 * Unchecked exception of the algo library.
 */
@SdkPublic
public class AlgoException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AlgoException(String message) {
		super(message);
	}

	public AlgoException(String message, Throwable cause) {
		super(message, cause);
	}

	public AlgoException(Throwable cause) {
		super(cause);
	}

	public AlgoException(Throwable cause, String format, Object... args) {
		super(String.format(format, args), cause);
	}

	/**
	 * String.format throws IllegalFormatException on a bad format, so create can fail before any
	 * AlgoException is made.
	 */
	public static AlgoException create(String format, Object... args) {
		return new AlgoException(String.format(format, args));
	}
}
