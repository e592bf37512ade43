/*
 * Static entry points that create Row instances. Array-backed rows come from PersistedArrayRow,
 * cursor-backed rows from ResultSetRowImpl, and re-described rows from NewMetaRow.
 */
package kd.bos.algo.dataset;

import java.sql.ResultSet;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class RowFactory {

	/**
	 * Converts by default, and the conversion changes the caller's array in place.
	 */
	public static Row createRow(RowMeta rowMeta, Object[] values) {
		return createRow(rowMeta, values, true);
	}
	/**
	 * 对值进行数据类型转换
	 * @param values
	 */
	public static void convert(RowMeta rowMeta, Object[] values) {
		for (int i = 0; i < values.length; ++i) {
			values[i] = rowMeta.getDataType(i).convertValue(values[i]);
		}
	}
	/**
	 * 
	 * @param needConvert
	 *            已经进行过数据类型转换时，可以不再进行转换
	 */
	public static Row createRow(RowMeta rowMeta, Object[] values, boolean needConvert) {
		return new PersistedArrayRow(rowMeta, values, needConvert);
	}

	public static PersistedRow createPersistedRow(RowMeta rowMeta, Object[] values, boolean needConvert) {
		return new PersistedArrayRow(rowMeta, values, needConvert);
	}

	public static Row createNewMetaRow(RowMeta rowMeta, Row innerRow) {
		return new NewMetaRow(rowMeta, innerRow);
	}

	/**
	 * The returned row reads live from rs, so it only reflects the cursor's current row.
	 */
	public static Row createRow(RowMeta rowMeta, ResultSet rs) {
		return new ResultSetRowImpl(rowMeta, rs);
	}

}
