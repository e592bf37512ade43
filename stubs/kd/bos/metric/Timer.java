// Stand-in for the platform's timer: Dropwizard's Timer does the work (time() -> Timer.Context.stop()).
package kd.bos.metric;

public class Timer extends com.codahale.metrics.Timer {
}
