/*
 * Serves rows from a caller's iterator of value arrays, turning each array into a Row of the given
 * RowMeta as it is read.
 */
package kd.bos.algo.dataset.streamsource;

import java.util.Iterator;

import com.google.common.collect.Iterators;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.env.Environment;

/**
 * Rows of the given values, converted to the RowMeta's types, in the iterator's order.
 */
public class IteratorDataSet extends AbstractDataSet {
	private final Iterator<Object[]> iterator;

	public IteratorDataSet(Environment env, Iterator<Object[]> iterator, RowMeta rowMeta) {
		super("Iterator", env);
		this.iterator = iterator;
		this.rowMeta = rowMeta;
	}

	@Override
	public RowMeta createTargetRowMeta() {
		return rowMeta;
	}

	@Override
	public InnerRowIterator createIterator() {
		// The transform is lazy and reads the one source iterator, so a second createIterator goes
		// on where the first stopped instead of starting over.
		return InnerRowIterator.wrapper(Iterators.transform(iterator, values -> RowFactory.createRow(rowMeta, values)));
	}
}
