/*
 * Stores each cache entry as its own temporary file through the common TempFileCache. The writer
 * saves a file on every put and returns its URL, keeping file-name-to-URL pairs that flush then
 * discards. The reader is handed those URLs and reads the file contents back into byte arrays.
 * Deletion looks up the cache's meta through the "tempfile" SPI and removes each page URL and the
 * meta URL listed there. Because reads go by URL, open ignores its id.
 */
package kd.bos.algo.storage.tempfile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.AlgoException;
import kd.bos.algo.constant.Constants;
import kd.bos.algo.dataset.cache.DataSetCacheSpiFactory;
import kd.bos.algo.dataset.cache.fileserver.FileServerTempFileMetaImpl;
import kd.bos.algo.storage.CacheReader;
import kd.bos.algo.storage.CacheStorage;
import kd.bos.algo.storage.CacheWriter;
import kd.bos.algo.storage.TempFileWriter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;

public class FileServerTempFileStorage implements CacheStorage {

    @Override
    public String getName() {
        return "fileserver-tempfile";
    }

    @Override
    public CacheWriter create(String id, long timeout) {
        // The timeout arrives in milliseconds and is narrowed to int here; the writer then
        // converts it to seconds.
        return new FileServerTempFileWriter(id, (int) timeout);
    }

    @Override
    public CacheReader open(String id) {
        return new FileServerTempFileReader();
    }

    @Override
    public boolean delete(String id) {
        // This requires the "tempfile" SPI to return a FileServerTempFileMetaImpl for the id.
        FileServerTempFileMetaImpl meta = (FileServerTempFileMetaImpl) DataSetCacheSpiFactory.getSpi("tempfile").getMeta(id);
        Map<String, String> pageUrls = meta.getPageUrls();
        // The cache handle is fetched only once there is something to remove.
        TempFileCache tempFileCache = null;
        if (!pageUrls.isEmpty()) {
            tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            Iterator<String> iterator = pageUrls.values().iterator();
            while (iterator.hasNext()) {
                String url = iterator.next();
                tempFileCache.remove(url);
            }
        }
        String metaUrl = meta.getMetaUrl();
        // A null or whitespace-only meta URL is skipped.
        if (metaUrl != null && metaUrl.trim().length() > 0) {
            // 清理掉meta对应的临时文件
            if (tempFileCache == null) {
                tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            }
            tempFileCache.remove(metaUrl);
        }
        // The result is true unconditionally once removal finishes without throwing.
        return true;
    }

    private static class FileServerTempFileWriter implements TempFileWriter {
        private String cacheId;
        private int timeOut;

        private TempFileCache tempFileCache;
        private boolean isHasFlushed;
        /**
         * Keyed by file name, so a repeated key overwrites the earlier URL.
         */
        private Map<String, String> urlMap = new ConcurrentHashMap<>(64);

        public FileServerTempFileWriter(String cacheId, int timeOut) {
            this.cacheId = cacheId;
            /**
             * 单位：秒，传入的timeout单位为ms，这里换算成秒
             */
            this.timeOut = timeOut / 1000;
            this.tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        }

        @Override
        public String put(String key, byte[] value) {
            // The file name joins cacheId and key with Constants.SPLIT and appends
            // Constants.FILE_SUFFIX; the file is saved under Constants.CONTENTS plus that name.
            String fileName = cacheId + Constants.SPLIT + key + Constants.FILE_SUFFIX;
            String url = tempFileCache.saveAsUrl(Constants.CONTENTS + fileName, value, this.timeOut);
            // The map key omits the CONTENTS prefix that was used when saving.
            urlMap.put(fileName, url);
            return url;
        }

        /**
         * put的时候已经保存了文件，所以这里flush的时候不用实际做什么处理
         *
         * @throws IOException
         */
        @Override
        public void flush() throws IOException {
            isHasFlushed = true;
            // Clearing means getUrls returns an empty map afterwards, so callers must read the
            // URLs before flushing.
            urlMap.clear();
        }

        @Override
        public boolean hasFlushed() {
            return isHasFlushed;
        }

        @Override
        public Map<String, String> getUrls() {
            // This returns the live map, so a later flush empties what the caller holds.
            return urlMap;
        }
    }


    private static class FileServerTempFileReader implements CacheReader {
        private TempFileCache tempFileCache;

        private byte[] emptyBytes = new byte[0];

        private FileServerTempFileReader() {
            this.tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        }

        @Override
        public byte[] get(String url) throws IOException {
            InputStream inputStream = null;
            ByteArrayOutputStream bos = null;
            try {
                // A null or empty URL returns the shared empty array instead of reading anything.
                if (url == null || url.length() == 0)
                    return emptyBytes;
                inputStream = this.tempFileCache.getInputStream(url);
                byte[] byteArray = new byte[1024];
                bos = new ByteArrayOutputStream();
                int length;
                while ((length = inputStream.read(byteArray)) != -1) {
                    // Short reads copy only the bytes actually read. For example, if the stream
                    // delivers 1024, 1024 and then 452 bytes, 2500 bytes are collected.
                    if (length != 1024 && length > 0) {
                        bos.write(byteArray, 0, length);
                        byteArray = new byte[1024];
                    } else {
                        bos.write(byteArray);
                        byteArray = new byte[1024];
                    }
                }
                return bos.toByteArray();
            } catch (Throwable e) {
                throw new AlgoException("read file error:", e);
            } finally {
                if (bos != null)
                    bos.close();
                if (inputStream != null)
                    inputStream.close();
            }
        }

        @Override
        public List<byte[]> get(String[] urls) throws IOException {
            // Results keep the order of urls, and each URL is read by its own stream through
            // get(String).
            List<byte[]> values = new ArrayList<>(urls.length);
            for (int i = 0; i < urls.length; i++) {
                values.add(get(urls[i]));
            }
            return values;
        }
    }
}
