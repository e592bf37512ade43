// Stand-in for the platform's metric system: named timers and meters kept in one shared Dropwizard registry.
package kd.bos.metric;

import com.codahale.metrics.MetricRegistry;

public class MetricSystem {
	static final MetricRegistry REGISTRY = new MetricRegistry();

	public static Timer timer(String name) {
		return (Timer) REGISTRY.timer(name, Timer::new);
	}

	public static Meter meter(String name) {
		return (Meter) REGISTRY.meter(name, Meter::new);
	}
}
