/*
 * Caches a setting's value on its first read, so a later change of the system property is not
 * seen.
 */
package kd.bos.algo.config;

/**
 * Keeps the first value it read.
 */
public class ImmutableConfigurationItem<T> extends ConfigurationItem<T> {

	private final T defaultValue;

	private volatile Object value;

	public ImmutableConfigurationItem(String key, T defaultValue, String description) {
		super(key, description);
		this.defaultValue = defaultValue;
	}

	@Override
	protected Object getValue() {
		// If read returns null, value stays null and the property is read again on the next call.
		if (value == null) {
			value = read(defaultValue);
		}
		return value;
	}
}
