package kd.bos.algo.storage;

/**
 * A cache storage on a file system; StorageFactory makes one by class name (no-arg constructor).
 */
public interface FileSystemStorage extends CacheStorage {
}
