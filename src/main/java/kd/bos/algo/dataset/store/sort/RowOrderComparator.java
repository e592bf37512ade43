/*
 * Compares two rows over the order fields in turn and returns at the first field where they
 * differ, negated for a descending field. The OrderItem constructor finds each field's index by
 * name in the RowMeta and uses no collators.
 */
package kd.bos.algo.dataset.store.sort;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.OrderItem;

/**
 * Orders rows field by field. Nulls come first in ascending order (last in descending); strings are
 * compared by the Collator of their field's locale when one is given.
 */
public class RowOrderComparator implements Comparator<Row> {
	private final int[] indexes;

	private final boolean[] desces;

	private final Collator[] collators;

	/**
	 * Null orderItems order by no field: every row compares equal.
	 */
	public RowOrderComparator(RowMeta rowMeta, OrderItem[] orderItems) {
		this(indexesOf(rowMeta, orderItems), descesOf(orderItems), null);
	}

	public RowOrderComparator(int[] indexes, boolean[] desces, Locale[] collatorLocales) {
		this.indexes = indexes;
		this.desces = desces;
		this.collators = new Collator[indexes.length];
		// A null locale array, or a null entry in it, leaves that field compared by its values'
		// compareTo.
		for (int i = 0; collatorLocales != null && i < indexes.length; i++) {
			if (collatorLocales[i] != null) {
				collators[i] = Collator.getInstance(collatorLocales[i]);
			}
		}
	}

	private static int[] indexesOf(RowMeta rowMeta, OrderItem[] orderItems) {
		int[] indexes = new int[orderItems == null ? 0 : orderItems.length];
		for (int i = 0; i < indexes.length; i++) {
			indexes[i] = rowMeta.getFieldIndex(orderItems[i].getName());
		}
		return indexes;
	}

	private static boolean[] descesOf(OrderItem[] orderItems) {
		boolean[] desces = new boolean[orderItems == null ? 0 : orderItems.length];
		for (int i = 0; i < desces.length; i++) {
			desces[i] = orderItems[i].isDesc();
		}
		return desces;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public int compare(Row r1, Row r2) {
		for (int i = 0; i < indexes.length; i++) {
			Object v1 = r1.get(indexes[i]);
			Object v2 = r2.get(indexes[i]);
			int c;
			if (v1 == null || v2 == null) {
				// Nulls are settled before the collator and compareTo, so a null sorts below any
				// value, and the descending flag then moves it last.
				c = v1 == v2 ? 0 : (v1 == null ? -1 : 1);
			} else if (collators[i] != null && v1 instanceof String) {
				c = collators[i].compare(v1, v2);
			} else {
				// A value that is not Comparable throws ClassCastException here.
				c = ((Comparable) v1).compareTo(v2);
			}
			if (c != 0) {
				// For ascending a then descending b, rows (1,5) and (1,7) tie on a, and b gives
				// -1, negated to 1, so (1,7) sorts first.
				return desces[i] ? -c : c;
			}
		}
		return 0;
	}
}
