// Stand-in for the platform's error code table: only the redis codes this library throws.
package kd.bos.exception;

public class BosErrorCode {
	public static final ErrorCode redisRead = new ErrorCode("bos.redisRead", "Redis read failed: %s");
	public static final ErrorCode redisWrite = new ErrorCode("bos.redisWrite", "Redis write failed: %s");
}
