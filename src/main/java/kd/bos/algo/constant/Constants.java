/*
 * String constants for the algo cache: a file suffix, a separator, and a region name wrapped in
 * slashes.
 */
package kd.bos.algo.constant;

public class Constants {
	
    public static final String FILE_SUFFIX = ".algo.cache";

	public static final String SPLIT = "###";
	public static final String REGION = "algo";
	/**
	 * Built from REGION, so it evaluates to "/algo/".
	 */
	public static final String CONTENTS = "/" + REGION + "/";
}
