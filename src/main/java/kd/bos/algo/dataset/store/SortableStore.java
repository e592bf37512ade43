package kd.bos.algo.dataset.store;

/**
 * A store whose rows can be sorted in place before they are read.
 */
public interface SortableStore extends Store {

	void doSort();
}
