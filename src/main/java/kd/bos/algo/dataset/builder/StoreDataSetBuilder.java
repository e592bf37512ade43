package kd.bos.algo.dataset.builder;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.mm.MMFactory;
import kd.bos.algo.env.Environment;
import kd.bos.algo.env.ThreadContext;

/**
 * Appends rows into a memory buffer store (which spills when memory runs short) and builds a
 * dataset that reads them back and closes the store with itself.
 */
public class StoreDataSetBuilder implements DataSetBuilder {
	private final Environment env;
	private final RowMeta rowMeta;
	private final Store store;

	public StoreDataSetBuilder(Environment env, RowMeta rowMeta) {
		this.env = env;
		this.rowMeta = rowMeta;
		this.store = MMFactory.createMemeryBufferStore(rowMeta, null);
		// held by the thread context too, so a builder never built still frees its store
		ThreadContext.getCurrent().addStore(store);
	}

	@Override
	public void append(Object[] values) {
		store.write(RowFactory.createRow(rowMeta, values));
	}

	@Override
	public DataSet build() {
		return new StoreDataSet(env, store);
	}

	private static class StoreDataSet extends AbstractDataSet {

		StoreDataSet(Environment env, Store store) {
			super("Store", env);
			this.rowMeta = store.getRowMeta();
			this.store = store;
		}

		@Override
		public RowMeta createTargetRowMeta() {
			return rowMeta;
		}

		@Override
		public InnerRowIterator createIterator() {
			return InnerRowIterator.wrapper(store.getRowIterator());
		}

		@Override
		public void realClose() {
			ThreadContext.getCurrent().removeStore(store);
		}
	}
}
