package kd.bos.algo.storage.local;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.storage.CacheReader;
import kd.bos.algo.storage.CacheWriter;
import kd.bos.algo.storage.FileSystemStorage;

/**
 * Local files under the first folder of algo.io.tmp.dirs: one folder per cache id, one file per
 * key. Entries do not expire; they stay until delete.
 */
public class LocalStorage3 implements FileSystemStorage {

	@Override
	public String getName() {
		return "local";
	}

	private File folder(String id) {
		// read on each call, so a changed algo.io.tmp.dirs takes effect
		return new File(AlgoConfiguration.IO_TMP_DIRS.getString().split(",")[0].trim(), id);
	}

	@Override
	public CacheWriter create(String id, long timeout) throws IOException {
		File folder = folder(id);
		Files.createDirectories(folder.toPath());
		return new CacheWriter() {
			private boolean written;

			@Override
			public String put(String key, byte[] content) throws IOException {
				// written at once, so delete after a failure finds the files
				Files.write(new File(folder, key).toPath(), content);
				written = true;
				return null;
			}

			@Override
			public void flush() {
			}

			@Override
			public boolean hasFlushed() {
				return written;
			}
		};
	}

	@Override
	public CacheReader open(String id) {
		File folder = folder(id);
		return new CacheReader() {
			@Override
			public byte[] get(String key) throws IOException {
				File file = new File(folder, key);
				return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			}

			@Override
			public List<byte[]> get(String[] keys) throws IOException {
				List<byte[]> list = new ArrayList<>(keys.length);
				for (String key : keys) {
					list.add(get(key));
				}
				return list;
			}
		};
	}

	@Override
	public boolean delete(String id) {
		File folder = folder(id);
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
		return folder.delete();
	}
}
