package kd.bos.algo.util;

public class AlgoUtil {

	/**
	 * Marks an exception that is ignored on purpose.
	 */
	public static void discard(Throwable e) {
		// ignored
	}
}
