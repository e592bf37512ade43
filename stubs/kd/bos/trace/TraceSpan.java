// Stand-in for the platform's trace span: keeps its tags in a map; close() makes the parent current again.
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

public class TraceSpan implements AutoCloseable {
	final String name;
	final TraceSpan parent;
	final Map<String, String> tags = new LinkedHashMap<>();

	TraceSpan(String name, TraceSpan parent) {
		this.name = name;
		this.parent = parent;
	}

	public void addTag(String key, String value) {
		tags.put(key, value);
	}

	// The flag is accepted and makes no difference here.
	public void addTag(String key, String value, boolean flag) {
		tags.put(key, value);
	}

	@Override
	public void close() {
		if (Tracer.CURRENT.get() == this) {
			if (parent == null)
				Tracer.CURRENT.remove();
			else
				Tracer.CURRENT.set(parent);
		}
	}
}
