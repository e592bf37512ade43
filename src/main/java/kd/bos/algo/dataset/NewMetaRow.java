/*
 * Presents an existing row's values under another RowMeta without copying them; only getRowMeta
 * differs from the inner row.
 */
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * The values of an inner row under another RowMeta.
 */
public class NewMetaRow extends AbstractRow {

	private final RowMeta rowMeta;

	private final Row inner;

	public NewMetaRow(RowMeta rowMeta, Row inner) {
		this.rowMeta = rowMeta;
		this.inner = inner;
	}

	@Override
	public Object get(int index) {
		return inner.get(index);
	}

	@Override
	public int size() {
		return inner.size();
	}

	@Override
	public Object[] values() {
		// The values come from the inner row as it gives them; no conversion to this row's field
		// types happens here.
		return inner.values();
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}
}
