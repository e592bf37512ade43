// Stand-in for the platform's configuration access: reads integer settings from system properties.
package kd.bos.util;

public class ConfigurationUtil {
	public static int getInteger(String key, int defaultValue) {
		return Integer.getInteger(key, defaultValue);
	}
}
