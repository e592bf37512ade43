/*
 * Sorts the rows of one child dataset by a set of order items, keeping the child's row meta
 * unchanged. The sort is done lazily: the first iteration or emptiness check drains the whole
 * child into an order store, and later calls reuse that store. realClose closes the child, which
 * is kept in a field after the inputs are detached.
 */
package kd.bos.algo.dataset.order;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreFactory;

public class OrderDataSet extends AbstractDataSet {
	/**
	 * Sort keys, either passed in directly or built from expressions and optional descending
	 * flags.
	 */
	private OrderItem[] orderItems;

	/**
	 * Stays null until the store is built; it keeps the child reachable after detachInputs so
	 * realClose can still close it.
	 */
	private AbstractDataSet input;

	public OrderDataSet(AbstractDataSet child, OrderItem[] orderItems) {
		super("Order", child);
		this.orderItems = orderItems;
		this.rowMeta = child.getRowMeta();
	}

	public OrderDataSet(AbstractDataSet child, String[] exprs) {
		this(child, exprs, null);
	}

	public OrderDataSet(AbstractDataSet child, String[] exprs, boolean[] descs) {
		super("Order", child);
		this.orderItems = OrderItem.buildOrderItems(exprs, descs);
		this.rowMeta = child.getRowMeta();
	}

	@Override
	public RowMeta createTargetRowMeta() {
		return rowMeta;
	}

	@Override
	public InnerRowIterator createIterator() {
		checkClosed();
		// Only the first call reads the child; repeated iterations replay the same sorted store.
		return InnerRowIterator.wrapper(getStore0().getRowIterator());
	}

	private Store getStore0() {
		if (store == null) {
			input = getInput(0);
			store = StoreFactory.createOrderStore(rowMeta, orderItems);
			store.write(input.innerIterator());
			// Inputs are detached only after the child iterator has been fully written into the
			// store.
			detachInputs(false);
		}
		return store;
	}

	@Override
	public boolean isEmpty() {
		// Even an emptiness check drains and sorts the whole child.
		return getStore0().size() == 0;
	}

	@Override
	public void realClose() {
		if (input != null) {
			input.close();
		}
	}
}
