package kd.bos.algo.dataset.streamsource;

import java.util.Collection;

import kd.bos.algo.RowMeta;
import kd.bos.algo.env.Environment;

/**
 * Rows of the given values, in the collection's order.
 */
public class CollectionDataSet extends IteratorDataSet {

	public CollectionDataSet(Environment env, Collection<Object[]> rowList, RowMeta rowMeta) {
		super(env, rowList.iterator(), rowMeta);
	}
}
