// Stand-in for the platform's scheduled metric collector: keeps the handlers by name; nothing schedules them here.
package kd.bos.monitor.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScheduledCollector {
	static final Map<String, Runnable> HANDLERS = new ConcurrentHashMap<>();

	public static void registerHandler(String name, Runnable handler) {
		HANDLERS.put(name, handler);
	}
}
