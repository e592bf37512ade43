// Stand-in for the platform's temp file cache: a local folder stands in for the file server
// (system property algo.fileserver.dir, default <java.io.tmpdir>/algo-fileserver); the url is the file's path.
// The timeout is not enforced: files stay until remove().
package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class TempFileCache {
	private final Path root = Paths.get(System.getProperty("algo.fileserver.dir",
			System.getProperty("java.io.tmpdir") + File.separator + "algo-fileserver"));

	public String saveAsUrl(String path, byte[] data, int timeoutSeconds) {
		Path file = root.resolve(path.replaceFirst("^/+", ""));
		try {
			Files.createDirectories(file.getParent());
			Files.write(file, data);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return file.toAbsolutePath().toString();
	}

	public InputStream getInputStream(String url) throws IOException {
		return Files.newInputStream(Paths.get(url));
	}

	public void remove(String url) {
		new File(url).delete();
	}
}
