// Stand-in for the platform's monitoring gauge: keeps the last value set.
package kd.bos.monitor.sdk;

public class KDGauge {
	final String name;
	final String help;
	volatile double value;

	private KDGauge(String name, String help) {
		this.name = name;
		this.help = help;
	}

	public static KDGauge build(String name, String help) {
		return new KDGauge(name, help);
	}

	public void set(double value) {
		this.value = value;
	}
}
