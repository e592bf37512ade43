package kd.bos.algo;

import kd.sdk.annotation.SdkPublic;

/**
 * Names an environment; ThreadContext files environments by this key.
 */
@SdkPublic
public class AlgoConfig {

	private final String key;

	public AlgoConfig(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
