/*
 * Marks the iterator type that datasets hand out, with a wrapper that adapts any row iterator.
 */
package kd.bos.algo.dataset;

import java.util.Iterator;

import kd.bos.algo.Row;

/**
 * The rows a dataset reads, in order.
 */
public interface InnerRowIterator extends Iterator<Row> {

	/**
	 * Only hasNext and next are forwarded, so remove keeps Iterator's default, which throws
	 * UnsupportedOperationException.
	 */
	static InnerRowIterator wrapper(Iterator<Row> iter) {
		return new InnerRowIterator() {
			@Override
			public boolean hasNext() {
				return iter.hasNext();
			}

			@Override
			public Row next() {
				return iter.next();
			}
		};
	}
}
