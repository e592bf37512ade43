package kd.bos.algo;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.config.AlgoConfiguration;
import kd.sdk.annotation.SdkPublic;

/**
 * Cache options for a cached DataSet.
 */
@SdkPublic
public class CacheHint implements Serializable{

	private static final long serialVersionUID = 1L;
	
	private static final String KEY_DEFAULT_TIMEOUT="algo.cacheDataSet.defaultTimeout";
	
	public static final int DefaultTimeout=3600000;
	
	private long timeout=-1;
	
	private int pageSize=-1;
	
	private String cacheId;
	
	private String storageType;

	private int allowMaxRows = -1;
	
	private boolean throwExceptionWhenExceedAllowMaxRows=true;
	
	/**
	 * Read once when the hint is built, so a later change to algo.datasetcache.maxrows does not
	 * reach an existing hint.
	 */
	private int dataSetCahceMaxRows = AlgoConfiguration.DATASETCACHE_MAXROWS.getInt();
	
	/**
	 * Default instance; timeout and page size fall back to algo.datasetcache.*
	 */
	public static CacheHint getDefault() {
		return new CacheHint();
	}

	/**
	 * Timeout for cache(millisecond).
	 * <br/> Uses algo.datasetcache.timeout if value is not greater than zero.
	 */
	public long getTimeout() {
		// Timeout and page size start at -1. Any value not above zero means unset, so the
		// configured value is read on every call.
		if (this.timeout<=0)
			return AlgoConfiguration.DATASETCACHE_TIMEOUT.getLong();
		return timeout;
	}
	public void setTimeout(long timeout) {
		this.setTimeout(timeout, TimeUnit.MILLISECONDS);
	}
	public void setTimeout(long timeout,TimeUnit unit) {
		// Stored in milliseconds: setTimeout(2, TimeUnit.SECONDS) keeps 2000. TimeUnit saturates
		// to Long.MAX_VALUE on overflow.
		this.timeout=unit.toMillis(timeout);
	}
	/**
	 * Page size for read dataset from cached data.
	 * <br/> Uses algo.datasetcache.pagesize if value is not greater than zero.
	 */
	public int getPageSize() {
		if (this.pageSize<=0)
			return AlgoConfiguration.DATASETCACHE_PAGESIZE.getInt();
		return pageSize;
	}
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	
	public String getCacheId() {
		return cacheId;
	}

	public void setCacheId(String cacheId) {
		this.cacheId = cacheId;
	}

	public String getStorageType() {
		return storageType;
	}

	public void setStorageType(String storageType) {
		this.storageType = storageType;
	}

	public int getAllowMaxRows() {
		// An unset or non-positive limit falls back to the value captured at construction.
		if (allowMaxRows <= 0)
			return dataSetCahceMaxRows;
		return allowMaxRows;
	}

	public void setAllowMaxRows(int allowMaxRows) {
		this.allowMaxRows = allowMaxRows;
	}

	public boolean isThrowExceptionWhenExceedAllowMaxRows() {
		return throwExceptionWhenExceedAllowMaxRows;
	}

	public void setThrowExceptionWhenExceedAllowMaxRows(boolean throwExceptionWhenExceedAllowMaxRows) {
		this.throwExceptionWhenExceedAllowMaxRows = throwExceptionWhenExceedAllowMaxRows;
	}
}
