package kd.bos.algo.util.resource;

/**
 * Holds resources that are released in two passes: its own, then those of its parts.
 */
public interface ResourceHolder {

	void closeAllResources();

	void closeAllSubResources();
}
