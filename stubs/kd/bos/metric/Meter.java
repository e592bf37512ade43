// Stand-in for the platform's meter: Dropwizard's Meter does the work (mark(), mark(long)).
package kd.bos.metric;

public class Meter extends com.codahale.metrics.Meter {
}
