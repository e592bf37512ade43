// Stand-in for the platform's tracer: opens spans and tracks each thread's innermost open span.
package kd.bos.trace;

public class Tracer {
	static final ThreadLocal<TraceSpan> CURRENT = new ThreadLocal<>();

	public static TraceSpan create(String type, String name) {
		TraceSpan span = new TraceSpan(type + "." + name, CURRENT.get());
		CURRENT.set(span);
		return span;
	}

	// The thread's innermost open span, or a detached span (closing it changes nothing).
	public static TraceSpan getCurrentSpan() {
		TraceSpan span = CURRENT.get();
		return span != null ? span : new TraceSpan("none", null);
	}
}
