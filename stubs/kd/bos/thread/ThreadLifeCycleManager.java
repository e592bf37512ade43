// Stand-in for the platform's thread life-cycle manager: there is no thread context to carry, so runnables pass as is.
package kd.bos.thread;

public class ThreadLifeCycleManager {
	public static Runnable wrapRunnable(Runnable r) {
		return r;
	}
}
