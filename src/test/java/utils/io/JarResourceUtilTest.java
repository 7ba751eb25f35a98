package utils.io;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;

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

		FileUtils.write(copy, "kept", StandardCharsets.UTF_8);
		assertEquals("kept", FileUtils.readFileToString(util.readClassPathFile("example/static/css/site.css"), StandardCharsets.UTF_8));

		copy.setLastModified(System.currentTimeMillis() - 120000);
		assertEquals("body { font-family: sans-serif; }\n",
				FileUtils.readFileToString(util.readClassPathFile("example/static/css/site.css"), StandardCharsets.UTF_8));
	}
}
