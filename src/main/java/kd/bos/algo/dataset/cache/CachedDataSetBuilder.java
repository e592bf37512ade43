/*
 * Builds a CachedDataSet through a storage SPI chosen by the hint's storage type. The constructor
 * selects the SPI, opens a trace span and calls spi.open. After that, rows are appended, and
 * build() finishes the SPI and wraps its metadata. build() closes the span in a finally block, so
 * it is meant to be called once, after all appends.
 */
package kd.bos.algo.dataset.cache;

import java.util.Iterator;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.sdk.annotation.SdkPublic;

/**
 * build CachedDataSet 
 */
@SdkPublic
public class CachedDataSetBuilder implements CachedDataSet.Builder{

	private DataSetCacheSpi spi;
	private TraceSpan span = null;
	
	public CachedDataSetBuilder(RowMeta rowMeta, CacheHint hint) {
		this(rowMeta,hint,null);
	}
	
	public CachedDataSetBuilder(RowMeta rowMeta, CacheHint hint,String spanTag) {
		// A null or empty storage type falls back to the type set by system property, which in
		// turn defaults to the key-value store.
		if(hint.getStorageType() == null || hint.getStorageType().length() == 0)
			spi = DataSetCacheSpiFactory.getSpi();
		else 
			spi = DataSetCacheSpiFactory.getSpi(hint.getStorageType());
		
		this.span = Tracer.create("CachedDataSet", "build");
		if(spanTag != null)
			this.span.addTag("type", spanTag,true);

		// The SPI is opened here, so it is ready for append right after construction.
		spi.open(rowMeta, hint);
	}
	
	@Override
	public void append(Row row) {
		spi.append(row);
	}

	@Override
	public void append(Iterator<Row> iter) {
		spi.append(iter);
	}

	@Override
	public CachedDataSet build() {
		try {
			// finish() yields the metadata. Its row count is recorded on the span before the data
			// set is wrapped.
			DataSetCacheMeta meta = spi.finish();
			
			this.span.addTag("size", String.valueOf(meta.getRowCount()),false);
			
			return new CachedDataSetImpl(spi,meta);
		}
		finally {
			this.span.close();
		}
	}

}
