/*
 * A row whose values live in an array held in memory, paired with the RowMeta that describes them.
 * It can be created empty, sized to the field count, or around an array the caller supplies. In
 * the second case the array is kept as is, not copied, and may be converted in place.
 */
package kd.bos.algo.dataset;

import java.io.Serializable;
import java.util.Arrays;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.sdk.annotation.SdkInternal;

/**
 * 一段持久化存储的行
 */
@SdkInternal
public class PersistedArrayRow extends AbstractRow implements PersistedRow,Serializable {

	private static final long serialVersionUID = -1553549880415022925L;
	private final RowMeta rowMeta;
	/**
	 * This may be the caller's own array. Changes made through values() and changes made by the
	 * caller are seen by both.
	 */
	private Object[] values; 
	 
	public PersistedArrayRow(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
		this.values = new Object[rowMeta.getFieldCount()];
	}
	 
	/**
	 * When needConvert is true, each element is replaced in place by its value converted to field
	 * i's DataType. The loop runs over row.length, so the array must not be longer than the number
	 * of fields in rowMeta.
	 */
	public PersistedArrayRow(RowMeta rowMeta, Object[] row,boolean needConvert) {
		this.rowMeta = rowMeta;
		this.values = row;
		if(needConvert) {
			for (int i = 0; i < row.length; ++i) {
				row[i]=DataType.convertValue(rowMeta.getField(i).getDataType(), row[i]);
			}
		}
	}

	@Override
	public Object get(int index) {
		return this.values[index];
	}

	@Override
	public int size() {
		return values.length;
	}

	@Override
	public Object[] values() {
		return values;
	}

	public String toString() {
		return Arrays.toString(this.values);
	}

	@Override
	public RowMeta getRowMeta() {
		return this.rowMeta;
	}

}
