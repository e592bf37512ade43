package kd.bos.algo.config;

import java.util.function.Supplier;

/**
 * Reads the property on every call, so a later change is followed.
 */
public class MutableConfigurationItem<T> extends ConfigurationItem<T> {

	private final Supplier<T> defaultValue;

	public MutableConfigurationItem(String key, T defaultValue, String description) {
		this(key, () -> defaultValue, description);
	}

	public MutableConfigurationItem(String key, Supplier<T> defaultValue, String description) {
		super(key, description);
		this.defaultValue = defaultValue;
	}

	@Override
	protected Object getValue() {
		return read(defaultValue.get());
	}
}
