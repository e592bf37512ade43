package kd.bos.algo.dataset;

import java.util.Collections;

import kd.bos.algo.Row;

public class Iterators {

	/**
	 * An Iterable with no rows.
	 */
	public static final Iterable<Row> emptyable = Collections::emptyIterator;
}
