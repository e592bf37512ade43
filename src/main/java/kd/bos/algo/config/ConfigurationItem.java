package kd.bos.algo.config;

/**
 * A setting: the system property named by the key when it is set, else the default.
 */
public abstract class ConfigurationItem<T> {

	protected final String key;

	protected final String description;

	protected ConfigurationItem(String key, String description) {
		this.key = key;
		this.description = description;
	}

	public String getKey() {
		return key;
	}

	/**
	 * The current value, typed like the default.
	 */
	protected abstract Object getValue();

	/**
	 * The property named by the key, parsed like the default, or the default when unset.
	 */
	protected Object read(Object defaultValue) {
		String v = System.getProperty(key);
		if (v == null) {
			return defaultValue;
		}
		v = v.trim();
		if (defaultValue instanceof Integer) {
			return Integer.valueOf(v);
		}
		if (defaultValue instanceof Long) {
			return Long.valueOf(v);
		}
		if (defaultValue instanceof Boolean) {
			return Boolean.valueOf(v);
		}
		return v;
	}

	public int getInt() {
		return ((Number) getValue()).intValue();
	}

	public long getLong() {
		return ((Number) getValue()).longValue();
	}

	public String getString() {
		Object v = getValue();
		return v == null ? null : v.toString();
	}

	public boolean getBoolean() {
		return (Boolean) getValue();
	}
}
