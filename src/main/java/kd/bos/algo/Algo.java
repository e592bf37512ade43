/*
 * Declares the library's abstract factory. It makes datasets from row collections, iterables,
 * iterators, JDBC result sets (with or without a given RowMeta) or caller inputs, and builders for
 * plain and cached datasets.
 */
package kd.bos.algo;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

import kd.sdk.annotation.SdkPublic;

/**
 * Entry point of the algo library: makes datasets, builders and cached datasets.
 */
@SdkPublic
public abstract class Algo {

	public abstract DataSet createDataSet(Collection<Object[]> rowList, RowMeta rowMeta);

	public abstract DataSet createDataSet(Iterable<Object[]> iterable, RowMeta rowMeta);

	public abstract DataSet createDataSet(Iterator<Object[]> iterator, RowMeta rowMeta);

	public abstract DataSet createDataSet(ResultSet rs);

	public abstract DataSet createDataSet(ResultSet rs, RowMeta rowMeta);

	public abstract DataSet createDataSet(Input... inputs);

	public abstract DataSetBuilder createDataSetBuilder(RowMeta rowMeta);

	public abstract void execute();

	public abstract CachedDataSet.Builder createCachedDataSetBuilder(RowMeta rowMeta, CacheHint hint);
}
