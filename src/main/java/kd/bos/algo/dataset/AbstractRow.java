package kd.bos.algo.dataset;

import kd.bos.algo.Row;

/**
 * Base of the rows.
 */
public abstract class AbstractRow implements Row {

	/**
	 * A new array of every value, converted to its field's type.
	 */
	protected Object[] defaultConvertValues() {
		Object[] values = new Object[size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = getRowMeta().getDataType(i).convertValue(get(i));
		}
		return values;
	}
}
