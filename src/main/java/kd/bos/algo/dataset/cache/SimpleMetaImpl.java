/*
 * Holds the stored facts of a cached dataset as plain fields. It is serializable so a spi can keep
 * it beside the pages.
 */
package kd.bos.algo.dataset.cache;

import kd.bos.algo.RowMeta;

public class SimpleMetaImpl implements DataSetCacheMeta {

	/**
	 * A fixed serial version lets stored metas deserialize against this class while its fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private RowMeta rowMeta;
	private int rowCount;
	private int pageSize;
	private String storageType;
	/**
	 * This field is not set by the constructor, so it stays null until setCompressor is called.
	 */
	private String compressor;

	public SimpleMetaImpl(String id, RowMeta rowMeta, int rowCount, int pageSize, String storageType) {
		this.id = id;
		this.rowMeta = rowMeta;
		this.rowCount = rowCount;
		this.pageSize = pageSize;
		this.storageType = storageType;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

	@Override
	public int getRowCount() {
		return rowCount;
	}

	@Override
	public int getPageSize() {
		return pageSize;
	}

	@Override
	public String getCompressor() {
		return compressor;
	}

	/**
	 * Called after construction, for example with "zip" once the pages were compressed.
	 */
	public void setCompressor(String compressor) {
		this.compressor = compressor;
	}
}
