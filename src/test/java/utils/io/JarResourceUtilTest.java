/*
 * Checks that JarResourceUtil copies a class path resource into its folder under the resource's
 * file name. It reuses that copy while its modification time is inside the window in milliseconds
 * and copies again once the copy is older. A caller that arrives while a copy is still being
 * written must receive the finished content.
 */
package utils.io;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarResourceUtilTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void copiesTheResourceAndReusesTheCopyWithinTheWindow() throws Exception {
		JarResourceUtil util = new JarResourceUtil(folder.getRoot().getPath() + "/", 60000);
		File copy = util.readClassPathFile("example/static/css/site.css");
		assertEquals(new File(folder.getRoot(), "site.css"), copy);
		assertEquals("body { font-family: sans-serif; }\n", FileUtils.readFileToString(copy, StandardCharsets.UTF_8));

		// Overwriting the copy shows that the second read within the window reuses the file
		// instead of copying again.
		FileUtils.write(copy, "kept", StandardCharsets.UTF_8);
		assertEquals("kept", FileUtils.readFileToString(util.readClassPathFile("example/static/css/site.css"), StandardCharsets.UTF_8));

		// Setting the copy two minutes back puts it outside the 60000 ms window, so the next read
		// replaces it with the class path content.
		copy.setLastModified(System.currentTimeMillis() - 120000);
		assertEquals("body { font-family: sans-serif; }\n",
				FileUtils.readFileToString(util.readClassPathFile("example/static/css/site.css"), StandardCharsets.UTF_8));
	}

	@Test
	public void aSecondCallWaitsForTheCopyInProgress() throws Exception {
		JarResourceUtil util = new JarResourceUtil(folder.getRoot().getPath() + "/", 60000);
		// The streams from this loader sleep 300 ms before each read, which keeps the first copy
		// in progress long enough for the second call to overlap it.
		ClassLoader slowLoader = new ClassLoader(getClass().getClassLoader()) {
			@Override
			public InputStream getResourceAsStream(String name) {
				return new FilterInputStream(super.getResourceAsStream(name)) {
					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							throw new IOException(e);
						}
						return super.read(b, off, len);
					}
				};
			}
		};
		Future<File> first = Executors.newSingleThreadExecutor().submit(() -> {
			// Only this worker thread carries the slow loader; the test thread reads normally.
			Thread.currentThread().setContextClassLoader(slowLoader);
			return util.readClassPathFile("example/static/css/site.css");
		});
		// Waiting until the file appears makes the second call start while the first copy is still
		// writing, and it must still return the full text rather than a partial file.
		while (!new File(folder.getRoot(), "site.css").exists()) {
			Thread.sleep(10);
		}
		assertEquals("body { font-family: sans-serif; }\n",
				FileUtils.readFileToString(util.readClassPathFile("example/static/css/site.css"), StandardCharsets.UTF_8));
		// Rethrows any exception from the first copy, so a failure there also fails the test.
		first.get();
	}
}
