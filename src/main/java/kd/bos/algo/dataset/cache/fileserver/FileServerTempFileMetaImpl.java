/*
 * Cache metadata for the temp-file store. It adds a map of page URLs and a separate meta URL to
 * the fields of SimpleMetaImpl.
 */
package kd.bos.algo.dataset.cache.fileserver;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.cache.SimpleMetaImpl;

public class FileServerTempFileMetaImpl extends SimpleMetaImpl{

	private Map<String,String> pageUrls;
	/**
	 * Not set by the constructor, so it stays null until setMetaUrl is called.
	 */
	private String metaUrl;
	public FileServerTempFileMetaImpl(String id, RowMeta rowMeta, int rowCount, int pageSize, String storageType,Map<String,String> pageUrls) {
		super(id, rowMeta, rowCount, pageSize, storageType);
		this.pageUrls = pageUrls;
	}

	public  Map<String,String> getPageUrls(){
		return pageUrls;
	}
	
	public String getMetaUrl() {
		return metaUrl;
	}
	
	public void setMetaUrl(String metaUrl) {
		this.metaUrl = metaUrl;
	}
}
